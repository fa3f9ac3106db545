/*
 * Receives CommentDeletedEvent through the event bus, with the deleted comment's id.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.google.gwt.event.shared.EventHandler;

public interface CommentDeletedEventHandler extends EventHandler {
    void onCommentDeletedEvent(CommentDeletedEvent event);
}
