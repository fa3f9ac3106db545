package com.atlassian.fecru.gwt.snippet.client.ui.print;

import com.atlassian.fecru.gwt.comments.client.ui.CommentContainer;
import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.snippet.client.ui.comment.PositionsComments;
import com.google.gwt.dom.client.LIElement;

/**
 * The print view: comments stay in the order they were added to the page, one under another, so
 * nothing is moved. No comment form is shown when printing.
 */
public class CommentPrintPositionController implements PositionsComments {
    public void registerContainer(CommentContainer container) {
        // printed in page order, nothing to track
    }

    public void unregisterContainerById(int id) {
        // printed in page order, nothing to track
    }

    public void positionNewCommentForm(CommentEditDisplay form, LIElement line) {
        // no comment form when printing
    }

    public void repositionComments() {
        // the printed layout does not move
    }
}
