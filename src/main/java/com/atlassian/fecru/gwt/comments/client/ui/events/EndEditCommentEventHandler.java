/*
 * Receives EndEditCommentEvent, typed by the comment model; InlineCommentContainer's handler
 * compares the id with its own.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.google.gwt.event.shared.EventHandler;

public interface EndEditCommentEventHandler<M extends CommentModel> extends EventHandler {
    void onEndEditCommentEvent(EndEditCommentEvent<M> event);
}
