package com.atlassian.crucible.migration;

import java.util.Collection;

/**
 * The settings of the scheduled backup, while it is enabled.
 */
public interface ScheduledBackupJob {
    String getPrefix();

    String getDatePattern();

    Collection<String> getItems();

    String getTime();

    BackupFrequency getFrequency();

    /**
     * Stops the schedule and disables it in the configuration.
     */
    void cancel();
}
