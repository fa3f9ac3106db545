package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.atlassian.fecru.gwt.comments.client.ui.CommentEditDisplay;
import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Editing of a comment began: of comment id (null for a new comment) under parentId, in the given
 * form. With reposition set, the comments are laid out again around the form.
 */
public class EditCommentEvent<M extends CommentModel> extends GwtEvent<EditCommentEventHandler> {
    public static final Type<EditCommentEventHandler> TYPE = new Type<EditCommentEventHandler>();

    private final int parentId;
    private final Integer id;
    private final M comment;
    private final CommentEditDisplay display;
    private final boolean reposition;

    public EditCommentEvent(int parentId, Integer id, M comment, CommentEditDisplay display, boolean reposition) {
        this.parentId = parentId;
        this.id = id;
        this.comment = comment;
        this.display = display;
        this.reposition = reposition;
    }

    public int getParentId() {
        return parentId;
    }

    public Integer getId() {
        return id;
    }

    public M getComment() {
        return comment;
    }

    public CommentEditDisplay getDisplay() {
        return display;
    }

    public boolean shouldReposition() {
        return reposition;
    }

    public Type<EditCommentEventHandler> getAssociatedType() {
        return TYPE;
    }

    protected void dispatch(EditCommentEventHandler handler) {
        handler.onEditCommentEvent(this);
    }
}
