/*
 * Receives each CreateInlineCommentEvent that is dispatched to this handler.
 */
package com.atlassian.fecru.gwt.snippet.client.ui.events;

import com.google.gwt.event.shared.EventHandler;

public interface CreateInlineCommentEventHandler extends EventHandler {
    void onCreateInlineCommentEvent(CreateInlineCommentEvent event);
}
