/*
 * Receives EditCommentEvent from the event bus, as a raw event type.
 */
package com.atlassian.fecru.gwt.comments.client.ui.events;

import com.google.gwt.event.shared.EventHandler;

public interface EditCommentEventHandler extends EventHandler {
    void onEditCommentEvent(EditCommentEvent comment);
}
