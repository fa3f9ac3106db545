package com.atlassian.crucible.actions;

import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.view.CommentDO;
import com.evbevex.crucible.view.FRXCommentDO;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.crucible.view.InlineCommentDetailDO;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Answers an AJAX request for the current display data of given comments in the current review.
 * Request setters collect ids for review-level, file and inline comments, plus parallel arrays
 * giving each file's from and to revisions. execute then runs generateComments, which resolves
 * each id, keeps only undeleted comments of this review and fills the three result sets that the
 * getters return. Inline comments are grouped by file, so each file's display object is built once
 * with its revision range. The response always reports success with an empty error message.
 */
public class RetrieveCommentsAjaxAction extends ReviewBaseAction implements AjaxResponse {
    @Resource
    private UnreadManager unreadManager;
    @Autowired
    protected CommentManager commentManager;

    /**
     * Ids from repeated setter calls are appended, not replaced.
     */
    private final List<Integer> reviewCommentsToRetrieve = new ArrayList<Integer>();
    private final List<Integer> fileCommentsToRetrieve = new ArrayList<Integer>();
    private final List<Integer> inlineCommentsToRetrieve = new ArrayList<Integer>();

    private final Set<CommentDO> updatedReviewComments = new HashSet<CommentDO>();
    private final Set<FRXCommentDO> updatedFileComments = new HashSet<FRXCommentDO>();
    private final Set<InlineCommentDetailDO> updatedInlineComments = new HashSet<InlineCommentDetailDO>();
    /**
     * Keyed by file id and filled by initFrxData. An id present here means the file is on the
     * current page, and its pair holds the from and to revision ids.
     */
    private Map<Integer, Pair<Integer, Integer>> frxSliderRevisions = new HashMap<Integer, Pair<Integer, Integer>>();

    private Integer[] frxIds;
    private Integer[] frxFromRevs;
    private Integer[] frxToRevs;

    public void setFrxIds(Integer[] frxIds) {
        this.frxIds = frxIds;
    }

    public void setFrxFromRevs(Integer[] frxFromRevs) {
        this.frxFromRevs = frxFromRevs;
    }

    public void setFrxToRevs(Integer[] frxToRevs) {
        this.frxToRevs = frxToRevs;
    }

    /**
     * Pairs entries by position, so frxFromRevs and frxToRevs need at least as many elements as
     * frxIds. For example, ids {7, 9}, from {101, 102} and to {201, 202} give 7 to (101, 201) and
     * 9 to (102, 202). Without frxIds the map stays empty, so no inline comment counts as on the
     * page.
     */
    private void initFrxData() {
        if (frxIds == null) {
            frxIds = new Integer[0];
        }

        for (int i=0; i < frxIds.length; i++) {
            frxSliderRevisions.put(frxIds[i], Pair.newInstance(frxFromRevs[i], frxToRevs[i]));
        }
    }

    public void setReviewCommentsToRetrieve(Integer[] reviewCommentsToRetrieve) {
        this.reviewCommentsToRetrieve.addAll(Arrays.asList(reviewCommentsToRetrieve));
    }

    public void setFileCommentsToRetrieve(Integer[] fileCommentsToRetrieve) {
        this.fileCommentsToRetrieve.addAll(Arrays.asList(fileCommentsToRetrieve));
    }

    public void setInlineCommentsToRetrieve(Integer[] inlineCommentsToRetrieve) {
        this.inlineCommentsToRetrieve.addAll(Arrays.asList(inlineCommentsToRetrieve));
    }

    public Set<FRXCommentDO> getUpdatedFileComments() {
        return updatedFileComments;
    }

    public Set<CommentDO> getUpdatedReviewComments() {
        return updatedReviewComments;
    }

    public Set<InlineCommentDetailDO> getUpdatedInlineComments() {
        return updatedInlineComments;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    /**
     * Only the presence of an entry matters here; the revision pair itself is read later, when the
     * file's display object is built.
     */
    private boolean isFrxInPage(Integer id) {
        Pair<Integer, Integer> sliderRevs = frxSliderRevisions.get(id);
        if (sliderRevs == null) {
            // The frx isn't in the current page
            return false;
        }

        return true;
    }

    public void generateComments() {
        User currentUser = getCurrentUser();

        List<Comment> comments = getReview().getCommentsAndReplies();
        for (Comment comment : comments) {
            // Every comment and reply of the review is tested against the requested list. The
            // display object is built from the root comment, so a requested reply yields its
            // root's display object.
            if (!comment.isDeleted() && reviewCommentsToRetrieve.contains(comment.getId())) {
                updatedReviewComments.add(new CommentDO(unreadManager, comment.getRootComment(), currentUser, getPrincipal()));
            }
        }

        for (Integer commentId : fileCommentsToRetrieve) {
            FRXComment frxComment = FRXCommentManager.getById(commentId);
            if (frxComment == null) {
                // Try using the root comment, as it may actually be a reply
                Comment comment = commentManager.getById(commentId);

                if (comment != null && !comment.isDeleted()) {
                    frxComment = comment.getRootComment().getFrxComment();
                }
            }

            // Deleted file comments are dropped, and so is any comment whose file belongs to
            // another review, so an id from a different review yields nothing.
            if (frxComment != null && !frxComment.isDeleted() && getReview().equals(frxComment.getFrx().getReview())) {
                updatedFileComments.add(new FRXCommentDO(unreadManager, 
                                                         currentUser,
                                                         getPrincipal(),
                                                         frxComment));
            }
        }

        // Slider revisions are read from the request only when inline comments are requested,
        // since only inline comments need a file's revision range.
        if (inlineCommentsToRetrieve.size() > 0) {
            // Group the comments to be retrieved by frx, so each FRXDO is only built once
            initFrxData();
            // Maps each file to the inline comments requested on it; comments whose getFrx returns
            // an equal file share one entry.
            Map<FileRevisionExtraInfo, Set<InlineComment>> frxsToRetrieve = new HashMap<FileRevisionExtraInfo, Set<InlineComment>>();
            for (Integer commentId : inlineCommentsToRetrieve) {
                InlineComment inlineComment = InlineCommentManager.getInlineCommentById(commentId);
                if (inlineComment == null) {
                    // Try using the root comment, as it may actually be a reply
                    Comment comment = commentManager.getById(commentId);

                    if (comment != null && !comment.isDeleted()) {
                        inlineComment = comment.getRootComment().getInlineComment();
                    }
                }
                // An inline comment is kept only if it is undeleted, its file was sent with slider
                // revisions and that file belongs to this review.
                if (inlineComment != null && !inlineComment.isDeleted() &&
                        isFrxInPage(inlineComment.getFrx().getId()) && getReview().equals(inlineComment.getFrx().getReview())) {
                    if (inlineComment.getFrx() == null || isFrxInPage(inlineComment.getFrx().getId())) {
                        Set<InlineComment> inlineComments = frxsToRetrieve.get(inlineComment.getFrx());
                        // The first comment on a file creates its set and the put stores it; later
                        // comments on that file add to the stored set.
                        if (inlineComments == null) {
                            inlineComments = new HashSet<InlineComment>();
                        }

                        inlineComments.add(inlineComment);
                        frxsToRetrieve.put(inlineComment.getFrx(), inlineComments);
                    }
                }
            }

            for (FileRevisionExtraInfo frx : frxsToRetrieve.keySet()) {
                Pair<Integer, Integer> sliderRevs = frxSliderRevisions.get(frx.getId());

                if (sliderRevs == null) {
                    continue;
                }

                // Builds one display object per file, for the principal from TotalityFilter and
                // the current user. The string and flag arguments are passed as fixed values here.
                FRXDO frxDO = getContentManager().makeFRXDO(frx, TotalityFilter.getCurrentPrincipal(), currentUser,
                                                            "", false, false, false);
                Integer fromRev = sliderRevs.getFirst();
                // A null revision id leaves that end of the range as makeFRXDO set it.
                if (fromRev != null) {
                    frxDO.setFromFrxRevision(FRXRevisionManager.getById(fromRev));
                }
                Integer toRev = sliderRevs.getSecond();
                if (toRev != null) {
                    frxDO.setToFrxRevision(FRXRevisionManager.getById(toRev));
                }

                // Called only after the revision range is set, and before getIcDOFromComment below
                // reads each comment's display object from frxDO.
                frxDO.mapInlineComments();

                for (InlineComment inlineComment : frxsToRetrieve.get(frx)) {
                    updatedInlineComments.add(frxDO.getIcDOFromComment(inlineComment.getComment()));
                }
            }
        }
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // Fills the three result sets and always returns success; a failure shows up only as an
        // exception.
        generateComments();
        return "success";
    }
}
