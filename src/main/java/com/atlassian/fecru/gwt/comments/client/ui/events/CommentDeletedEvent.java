/*
 * Event fired on the comment event bus after a comment is deleted; it carries only the deleted
 * comment's id, and handlers register with TYPE, one instance shared by all deletions.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.google.gwt.event.shared.GwtEvent;

/**
 * A comment was deleted.
 */
public class CommentDeletedEvent extends GwtEvent<CommentDeletedEventHandler> {
    public static final Type<CommentDeletedEventHandler> TYPE = new Type<CommentDeletedEventHandler>();

    private final int id;

    public CommentDeletedEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Type<CommentDeletedEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(CommentDeletedEventHandler handler) {
        handler.onCommentDeletedEvent(this);
    }
}
