/*
 * Event fired on the comment event bus once a new comment has been saved, carrying the parent id,
 * the id the save assigned and the saved comment. The shared TYPE is raw so one key serves every
 * comment model type, and getAssociatedType casts it back to the typed form.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.GwtEvent;

/**
 * A comment was saved for the first time: a reply to parentId, or a top-level comment.
 */
public class CommentAddedEvent<M extends CommentModel> extends GwtEvent<CommentAddedEventHandler<M>> {
    public static final Type<CommentAddedEventHandler> TYPE = new Type<CommentAddedEventHandler>();

    private final Integer parentId;
    private final Integer id;
    private final M comment;

    public CommentAddedEvent(Integer parentId, Integer id, M comment) {
        this.parentId = parentId;
        this.id = id;
        this.comment = comment;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getId() {
        return id;
    }

    public M getComment() {
        return comment;
    }

    @SuppressWarnings("unchecked")
    public Type<CommentAddedEventHandler<M>> getAssociatedType() {
        return (Type) TYPE;
    }

    protected void dispatch(CommentAddedEventHandler<M> handler) {
        handler.onCommentAddedEvent(this);
    }
}
