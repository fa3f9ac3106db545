/*
 * Drives the backup manager bean of a scanned-repository instance. One test serves pages through
 * the instance's own filter and requests a page from the first progress update of a running
 * backup, then again after the backup call returns. The others enable a weekday schedule and check
 * both the saved configuration file and the Quartz cron expression. They then fire the job at
 * once, wait for a completed status and cancel the schedule, or show that a bad time leaves the
 * earlier schedule untouched.
 */
package com.atlassian.crucible.migration;

import com.atlassian.crucible.migration.item.Message;
import com.atlassian.fisheye.quartz.QuartzManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;
import com.evbevex.fisheye.web.WebTestServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The backup manager bean: while a backup runs the instance is in maintenance mode and its pages
 * show the maintenance message; a backup schedule is saved in config.xml, run by Quartz as the
 * backup job, and cancelled.
 */
public class BackupManagerTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    /** Asked through the web application's own filter (the totalityFilter, in front of the licence check). */
    @Test
    public void aPageAskedForWhileABackupRunsShowsTheMaintenanceMessage() throws Exception {
        final WebTestServer web = new WebTestServer(fe.getContext(), new File(fe.getInstanceDir(), "web"), 9208,
                Collections.<String, Servlet>emptyMap(), (Filter) fe.getBean("totalityFilter")) {
        };
        // Collects two responses in order: index 0 is taken during the backup, index 1 after it.
        final List<String> seen = new ArrayList<String>();
        try {
            BackupManager backupManager = (BackupManager) fe.getBean("backupManager");
            backupManager.createBackupWithName("m.zip", Arrays.asList("sql"), Collections.<String, String>emptyMap(),
                    new ProgressMonitor<Message>() {
                        public void update(Message message) {
                            // Only the first progress update sends a request; later updates find
                            // the list non-empty and do nothing, so index 0 is always the
                            // in-progress response.
                            if (seen.isEmpty()) {
                                try {
                                    seen.add(web.get("/cru/").toString());
                                } catch (IOException e) {
                                    // update cannot throw a checked exception, so the IO failure
                                    // is rethrown unchecked.
                                    throw new IllegalStateException(e);
                                }
                            }
                        }
                    });
            // Taken after createBackupWithName has returned, when maintenance mode is expected to
            // be over.
            seen.add(web.get("/cru/").toString());
        } finally {
            // Stopped in finally so the server's port is released even when the backup or a
            // request fails.
            web.stop();
        }
        // The response text serves as the assertion message. The page must carry the 503 status
        // and the maintenance text while the backup runs, and neither once it has finished.
        assertTrue(seen.get(0), seen.get(0).startsWith("503 ") && seen.get(0).contains("Creating a backup."));
        assertFalse(seen.get(1), seen.get(1).startsWith("503 ") || seen.get(1).contains("Creating a backup."));
    }

    @Test
    public void scheduledBackupRunsThroughQuartzAndCanBeCancelled() throws Exception {
        BackupManager backupManager = (BackupManager) fe.getBean("backupManager");
        QuartzManager quartzManager = (QuartzManager) fe.getBean("quartzManager");
        ScheduledBackupJob job = backupManager.enableScheduledBackups("nightly-", "", BackupFrequency.WEEKDAYS, "2:30",
                Arrays.asList("sql"));
        String config = FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8");
        assertTrue(config, config.contains("prefix=\"nightly-\"") && config.contains("time=\"2:30\""));
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week. So
        // WEEKDAYS at "2:30" becomes 02:30:00 Monday to Friday, with ? leaving the day of month
        // open.
        assertEquals("0 30 2 ? * MON-FRI", quartzManager.getJobInfo(BackupJob.JOB_NAME, "system").getCronExpression());

        // The scheduler is started before the manual trigger so that the job runs now instead of
        // at the next 2:30.
        quartzManager.start();
        quartzManager.triggerJob(BackupJob.JOB_NAME, "system");
        // The expected name is the prefix followed directly by .zip, in the configured backup
        // directory.
        File zip = new File(AppConfig.getsConfig().getBackupDir(), "nightly-.zip");
        long deadline = System.currentTimeMillis() + 30000;
        // Status is null until the job has begun, so both null and an unfinished state keep the
        // loop going, for at most 30 seconds.
        while ((backupManager.getStatus() == null || backupManager.getStatus().getState() != BackupStatus.State.COMPLETED)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(zip, backupManager.getStatus().getFile());
        assertTrue(zip.length() > 0);

        // Cancelling removes the Quartz job and writes the schedule back as disabled rather than
        // deleting it from the configuration.
        job.cancel();
        assertNull(quartzManager.getJobInfo(BackupJob.JOB_NAME, "system"));
        assertTrue(FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8").contains("enabled=\"false\""));
    }

    @Test
    public void anInvalidScheduleLeavesTheCurrentOneInPlace() throws Exception {
        BackupManager backupManager = (BackupManager) fe.getBean("backupManager");
        QuartzManager quartzManager = (QuartzManager) fe.getBean("quartzManager");
        backupManager.enableScheduledBackups("nightly-", "", BackupFrequency.WEEKDAYS, "2:30", Arrays.asList("sql"));
        try {
            // "230" has no colon between hours and minutes and is refused. The cron expression and
            // the configuration file must still hold the 2:30 schedule from the first call.
            backupManager.enableScheduledBackups("nightly-", "", BackupFrequency.WEEKDAYS, "230", Arrays.asList("sql"));
            fail("an invalid time was accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("0 30 2 ? * MON-FRI", quartzManager.getJobInfo(BackupJob.JOB_NAME, "system").getCronExpression());
        String config = FileUtils.readFileToString(AppConfig.getConfigurationFile(), "UTF-8");
        assertTrue(config, config.contains("time=\"2:30\"") && !config.contains("time=\"230\""));
    }
}
