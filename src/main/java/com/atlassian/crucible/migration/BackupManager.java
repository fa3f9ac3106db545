package com.atlassian.crucible.migration;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.quartz.SchedulerException;

/**
 * Creates backups of crucible instances.
 */
public interface BackupManager {
    /**
     * Should compression be enabled
     */
    public static final String COMPRESSION_KEY = "compression";
    /**
     * explicit file name for the backup.
     */
    public static final String FILE_KEY = "file";
    /**
     * Explicit file list
     */
    public static final String INCLUDE_KEY = "include";
    /**
     * Quiet option key.
     */
    public static final String QUIET_KEY = "quiet";
    /**
     * The meta data file name inside the archive.
     */
    public static final String META_DATA = "backup.properties";

    /**
     * Performs a backup and stores it on the supplied file. If an explicit file is supplied as a setting in the
     * map that takes precedence and this file is not created.
     *
     * @param suggestion a useful place to make the file, assuming it does not clash. Will be ignored if not a folder
     * @param includedItems a list of IDs (strings) to the configuration elements to include in the backup. If <code>null</code>,
     * the accepted default items will be backed up (everything).
     * @param options a map of options that help to determine the file location, compression levels, etc. Not including a
     * compression instruction will result in compression by default.
     * @param progress used to report progress, and give the caller a way to cancel the operation.
     * @return the supplied location, or if {@link #FILE_KEY} has a value, that location is returned.
     * @throws java.io.IOException if something fails during creation of the backup
     */
    public File createBackupAtLocation(File suggestion, Collection<String> includedItems, Map<String, String> options,
                                       ProgressMonitor progress) throws IOException;

    /**
     * Same as {@link #createBackupAtLocation(File, java.util.Collection, java.util.Map, com.atlassian.crucible.migration.ProgressMonitor)} except
     * that it uses this managers suggestion for the location.
     *
     * @return the file (or directory) where the backup is stored.
     * @throws IOException something fails (such as disk full, permissions, etc)
     */
    public File createBackupWithName(String fileName, Collection<String> includedItems, Map<String, String> options,
                                     ProgressMonitor progress) throws IOException;

    /**
     * Returns and performs a backup so the caller knows about nothing except when the task is complete.
     *
     * @param fileName the name of the file, used to store the backup in the directory configured
     * @param monitor used to identify progress and any feedback about the process. Accepts events if any occur.
     * @param includedItems a collection of package strings that represent the items to be backed up.
     * @throws InterruptedException if the operation has been cancelled
     */
    public void returnAndCreateBackupWithName(String fileName, Collection<String> includedItems, Map<String, String> options,
                            ProgressMonitor monitor) throws InterruptedException;

    /**
     * Use this method to determine the status of the {@link BackupManager}
     *
     * @return the current {@link BackupStatus} representing what is happening.
     */
    public BackupStatus getStatus();

    /**
     * Starts up the scheduled backup functionality with the given parameters. If the scheduled backup is already active
     * the scheduled job is restarted with the new configuration parameters...
     *
     * @param prefix the prefix for the file name
     * @param fileName if explicitly provided as a non <code>null</code> string, the whole file name is overridden so you will get the same file name each time.
     * @return the new ScheduledBackupJob. Never null.
     */
    public ScheduledBackupJob enableScheduledBackups(String prefix, String fileName, BackupFrequency freq,
                                                     String cronExpression, Collection<String> includes)
        throws SchedulerException;


    /**
     * No non-null guarantee is stated here, unlike enableScheduledBackups.
     */
    public ScheduledBackupJob getScheduledBackupJob();

    /**
     * BackupJob builds its own name from the prefix, date and ".zip" rather than calling this.
     */
    String suggestFilename();
}
