package com.atlassian.fecru.gwt.comments.client.ui;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Saves and deletes the comments of one comment thread widget, whatever they are attached to.
 * A parent id of -1 or less is a top-level comment.
 */
public interface CommentRPCService<M extends CommentModel> {
    void createComment(int parentId, M comment, AsyncCallback<M> callback);

    void updateComment(int parentId, M comment, AsyncCallback<M> callback);

    void deleteComment(int id, AsyncCallback<Boolean> callback);
}
