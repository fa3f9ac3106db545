/*
 * Reports a backup's state, archive file, messages and which items are current, done or still
 * pending, and lets it be cancelled.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The state of the backup running or last run.
 */
public interface BackupStatus {
    /**
     * RUNNING until the backup ends as COMPLETED or ERROR.
     */
    enum State {
        RUNNING,
        COMPLETED,
        ERROR
    }

    State getState();

    File getFile();

    List<Message> getOutput();

    String getCurrentItem();

    Collection<String> getCompletedItems();

    Collection<String> getPendingItems();

    void cancel();
}
