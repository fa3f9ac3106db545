/*
 * Receives CommentAddedEvent through the event bus, typed by the comment model it carries.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.EventHandler;

public interface CommentAddedEventHandler<M extends CommentModel> extends EventHandler {
    void onCommentAddedEvent(CommentAddedEvent<M> event);
}
