/*
 * Runs the scheduled backup as a Quartz job, doing nothing unless the config has a backup section
 * with an enabled schedule. It builds the file name from the schedule's prefix, an optional
 * formatted date and ".zip", collects the names of the items to include, and hands them to the
 * injected BackupManager. The run's log lines are tagged with a per-run NDC entry, and failures
 * are logged and rethrown.
 */
package com.atlassian.crucible.migration;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.BackupType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

public class BackupJob implements Job {
    public static final String JOB_NAME = "scheduledBackupJob";
    private BackupManager backupManager;
    private RootConfig rootConfig;

    @Autowired
    public void setBackupManager(BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    @Autowired
    public void setRootConfig(RootConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Logger anonLogger = Logs.APP_LOG; // logger used by the progress monitor
        // The tag has the form "backup-<millis>", which separates the log lines of concurrent or
        // repeated runs.
        String ndc = "backup" + "-" + System.currentTimeMillis();
        ConfigDocument.Config cfg = rootConfig.getConfig();
        if (cfg.isSetBackup()) {
            BackupType.Schedule schedule = cfg.getBackup().getSchedule();
            if (schedule != null && schedule.getEnabled()) {
                String prefix = schedule.getPrefix();
                // A null or empty date pattern leaves the date part out, so every run writes
                // prefix + ".zip".
                String date = StringUtil.nullOrEmpty(schedule.getDatePattern()) ? "" : new SimpleDateFormat(schedule.getDatePattern()).format(new Date());
                // A HashSet drops duplicate item names from the schedule.
                Collection<String> items = new HashSet<String>();
                for (BackupType.Schedule.Items.Item item : schedule.getItems().getItemArray()) {
                    items.add(item.getName().toString());
                }
                try {
                    // The push happens inside try and the pop in finally, so the NDC stack stays
                    // balanced whether or not the backup fails.
                    NDC.push(ndc);
                    Logs.APP_LOG.info("commencing scheduled backup...");
                    File backupFile = backupManager.createBackupWithName(prefix + date + ".zip",
                        items, Collections.emptyMap(), new MessageLoggingProgressMonitor(anonLogger));
                    Logs.APP_LOG.info("scheduled backup complete. Written to " + backupFile.getCanonicalPath());
                } catch (Throwable e) {
                    Logs.APP_LOG.error("Error performing backup: " + e.getMessage(), e);
                    // Errors are rethrown unchanged, while other throwables become a
                    // JobExecutionException, and a throwable that is not an Exception is first
                    // wrapped in one.
                    if (e instanceof Error) {
                        throw (Error) e;
                    }
                    throw new JobExecutionException(e instanceof Exception ? (Exception) e : new Exception(e));
                } finally {
                    NDC.pop();
                }
            }
        }
    }

}
