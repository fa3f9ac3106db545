/*
 * Discards every message; it holds no state, so the one shared INSTANCE serves all callers.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

/**
 * Drops every message (quiet mode).
 */
public class NoOpProgressMonitor implements ProgressMonitor<Message> {
    public static final NoOpProgressMonitor INSTANCE = new NoOpProgressMonitor();

    public void update(Message message) {
    }
}
