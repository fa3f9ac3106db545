package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.google.gwt.dom.client.LIElement;

/**
 * Lays out the inline comments of a snippet beside the lines they are on.
 */
public interface PositionsComments {
    void registerContainer(CommentContainer container);

    void unregisterContainerById(int id);

    /**
     * Places the new comment form beside the given line.
     */
    void positionNewCommentForm(CommentEditDisplay form, LIElement line);

    void repositionComments();
}
