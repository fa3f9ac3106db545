package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentRPCService;
import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.user.client.ui.Panel;

import java.util.List;

/**
 * Makes the comment widgets of a snippet page, for the screen or for printing, and holds the panel
 * they are shown in.
 */
public interface SnippetContainerCreator<M extends CommentModel> {
    void setLineSelector(LineSelector lineSelector);

    boolean isPrint();

    CommentContainer<M, ?> createContainer(int parentId, int id, M comment, CommentRPCService<M> rpcService, HandlerManager eventBus,
                                           List<CommentGO> replies);

    Panel getCommentPanel();
}
