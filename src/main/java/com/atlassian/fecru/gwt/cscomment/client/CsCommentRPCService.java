package com.atlassian.fecru.gwt.cscomment.client;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.atlassian.fecru.gwt.comments.shared.InitialCommentDetails;
import com.atlassian.fecru.gwt.core.shared.UserMessageException;
import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The comments of a changeset: listed, created, edited and deleted.
 */
public interface CsCommentRPCService extends RemoteService {
    InitialCommentDetails getInitialCommentDetails(String repository, String csid);

    /**
     * @param parentId the comment replied to, or null for a top-level comment
     */
    CommentModel createComment(String repository, String csid, Integer parentId, CommentModel comment)
            throws UserMessageException;

    CommentModel updateComment(int id, CommentModel comment) throws UserMessageException;

    Boolean deleteComment(int id) throws UserMessageException;
}
