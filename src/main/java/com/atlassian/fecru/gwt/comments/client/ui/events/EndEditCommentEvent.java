/*
 * Event fired on the comment event bus when an edit form closes, telling listeners whose editing
 * ended, under which parent, with which comment, and whether it was saved.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Editing of a comment ended, saved or cancelled. The comment is the saved one, or on cancel the
 * one as it was before editing.
 */
public class EndEditCommentEvent<M extends CommentModel> extends GwtEvent<EndEditCommentEventHandler<M>> {
    /**
     * Raw so that one key serves every comment model type; getAssociatedType casts it to the typed
     * form.
     */
    public static final Type<EndEditCommentEventHandler> TYPE = new Type<EndEditCommentEventHandler>();

    private final int parentId;
    /**
     * As InlineCommentEditPresenter fires it, null when a new comment's edit is cancelled and the
     * saved comment's id after a save.
     */
    private final Integer id;
    private final M comment;
    private final boolean save;

    public EndEditCommentEvent(int parentId, Integer id, M comment, boolean save) {
        this.parentId = parentId;
        this.id = id;
        this.comment = comment;
        this.save = save;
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

    public boolean isSave() {
        return save;
    }

    @SuppressWarnings("unchecked")
    public Type<EndEditCommentEventHandler<M>> getAssociatedType() {
        return (Type) TYPE;
    }

    protected void dispatch(EndEditCommentEventHandler<M> handler) {
        handler.onEndEditCommentEvent(this);
    }
}
