package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

/**
 * Receives the messages of a backup, restore or database migration as it goes.
 */
public interface ProgressMonitor<T extends Message> {
    void update(T message);
}
