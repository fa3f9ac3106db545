/*
 * A Spring bean named CsCommentRPCService that serves changeset-comment RPC calls through
 * ChangesetCommentManager. The initial load builds a permission-aware tree of comments: top-level
 * entries with their replies nested recursively. Create, update and delete pass through to the
 * manager and turn the saved comment into a client model with its message rendered by a
 * WikiMarkupFormatter. Any exception from those three calls is rethrown as a UserMessageException
 * that carries only the original message. The routing servlet looks services up by bean name, so
 * this bean is reached at the path info CsCommentRPCService.
 */
package com.atlassian.fecru.gwt.cscomment.server;

import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.atlassian.fecru.gwt.comments.shared.InitialCommentDetails;
import com.atlassian.fecru.gwt.comments.util.UserModelFactory;
import com.atlassian.fecru.gwt.core.shared.UserMessageException;
import com.atlassian.fecru.gwt.cscomment.client.CsCommentRPCService;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.util.WikiMarkupFormatter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("CsCommentRPCService")
public class CsCommentRPCServiceImpl implements CsCommentRPCService {
    private ChangesetCommentManager changesetCommentManager;
    private TxTemplate txTemplate;

    /**
     * The formatter is built in the constructor rather than injected, and every conversion in this
     * class shares it.
     */
    private WikiMarkupFormatter formatter;

    @Autowired
    public CsCommentRPCServiceImpl(TxTemplate tx, ChangesetCommentManager changesetCommentManager) {
        this.txTemplate = tx;
        this.changesetCommentManager = changesetCommentManager;

        this.formatter = new WikiMarkupFormatter();
    }

    @Override
    public InitialCommentDetails getInitialCommentDetails(String repository, String csid) {
        List<CommentGO> commentGos = Lists.newArrayList();

        boolean canSee = changesetCommentManager.canSeeComments(repository);
        boolean canAdd = canSee && changesetCommentManager.canAddComments(repository);

        int noOfComments = 0;
        if (canSee) {
            List<ChangesetComment> comments = changesetCommentManager.getCommentsForChangeset(repository, csid);
            noOfComments = comments.size();

            List<ChangesetComment> topLevelComments = Lists.newArrayList();
            // Reply lists are keyed by parent id, so each comment's children can be found in one
            // lookup during recursion.
            MultiMap<Integer, ChangesetComment> repliesToParent =  MultiMap.newInstance();
            for (ChangesetComment cc : comments) {
                if (cc.getReplyToComment() != null) {
                    repliesToParent.add(cc.getReplyToComment().getId(), cc);
                } else {
                    topLevelComments.add(cc);
                }
            }

            // The current user is fetched once and passed down the recursion, where it decides
            // which comments belong to that user.
            User currentUser = txTemplate.getEffectiveCrucibleUser();
            for (ChangesetComment cc : topLevelComments) {
                // -1 is the parent id for top-level comments.
                commentGos.add(fromChangesetComment(-1, cc, currentUser,  canAdd, repliesToParent));
            }
        }

        return new InitialCommentDetails(canSee, canAdd, commentGos, noOfComments);
    }

    @Override
    public CommentModel createComment(String repository, String csid, Integer parentId, CommentModel comment)
            throws UserMessageException {
        try {
            // The new comment is returned with editable and replyable both true. parentId goes
            // straight to the manager.
            return createCommentModelFromChangesetComment(changesetCommentManager.addNewComment(txTemplate.getEffectiveCrucibleUser(),
                    repository, csid, comment.getText(), parentId, comment.isDefect(), comment.isDraft()), true, true);
        } catch (Exception e) {
            // Failed to create comment
            throw new UserMessageException(e.getMessage());
        }
    }

    @Override
    public CommentModel updateComment(int id, CommentModel comment) throws UserMessageException {
        try {
            // Like createComment, the updated comment comes back marked editable and replyable.
            return createCommentModelFromChangesetComment(changesetCommentManager.updateComment(
                    id, comment.getText(), comment.isDefect(), comment.isDraft()), true, true);
        } catch (Exception e) {
            // Failed to update comment
            throw new UserMessageException(e.getMessage());
        }
    }

    @Override
    public Boolean deleteComment(int id) throws UserMessageException {
        try {
            // The manager's Boolean result is returned unchanged.
            return changesetCommentManager.deleteComment(id);
        } catch (Exception e) {
            // Failed to delete comment
            throw new UserMessageException(e.getMessage());
        }
    }

    /*-------------------- Other Private Helper Functions -----------------*/

    private CommentModel createCommentModelFromChangesetComment(ChangesetComment csComment, boolean editable,
            boolean replyable) {
        return new CommentModel(csComment.getId(),
                csComment.getMessage(),
                formatter.formatText(csComment.getMessage(), csComment.getRepository()),
                UserModelFactory.fromUser(csComment.getUser()),
                csComment.getCreateDate(),
                editable,
                replyable,
                csComment.isDefectRaised(),
                csComment.isDraft());
    }

    /**
     * A LinkedHashMap keeps the manager's order and keys each child by id. A null list, meaning a
     * comment with no replies, gives an empty map.
     */
    private Map<Integer, CommentGO> makeCommentGOs(int parentId, User currentUser, boolean canAdd,
            List<ChangesetComment> comments, MultiMap<Integer, ChangesetComment> repliesToParent) {
        Map<Integer, CommentGO> cgs = Maps.newLinkedHashMap();
        if (comments != null) {
            for (ChangesetComment cc : comments) {
                cgs.put(cc.getId(), fromChangesetComment(parentId, cc, currentUser, canAdd, repliesToParent));
            }
        }
        return cgs;
    }

    /**
     * This recurses through makeCommentGOs, which calls back here for each reply, so the nesting
     * depth follows the reply chain. Ownership is whether the author equals the current user, so
     * every comment must have a non-null user. canAdd is the same at every level.
     */
    private CommentGO fromChangesetComment(int parentId, ChangesetComment cc, User currentUser, boolean canAdd,
            MultiMap<Integer, ChangesetComment> repliesToParent) {
        return new CommentGO(parentId, cc.getId(), cc.getMessage(),
                formatter.formatText(cc.getMessage(), cc.getRepository()), UserModelFactory.fromUser(cc.getUser()),
                cc.getCreateDate(), makeCommentGOs(cc.getId(), currentUser, canAdd, repliesToParent.get(cc.getId()),
                repliesToParent), cc.getUser().equals(currentUser), canAdd, cc.isDefectRaised(), cc.isDraft());
    }
}
