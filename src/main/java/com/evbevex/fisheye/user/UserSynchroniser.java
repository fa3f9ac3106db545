package com.evbevex.fisheye.user;

import com.atlassian.fisheye.quartz.QuartzManager;
import com.evbevex.fisheye.logging.Logs;

import org.quartz.SchedulerException;

/**
 * Keeps the periodic user synchronisation job in step with the configured authenticator: the job
 * runs every {@link Auth#getResyncPeriod()} ms while the authenticator asks for resyncing, and is
 * removed otherwise.
 */
public class UserSynchroniser {
    static final String JOB_NAME = "userSynchroniser";

    private final QuartzManager quartzManager;

    public UserSynchroniser(QuartzManager quartzManager) {
        this.quartzManager = quartzManager;
    }

    /**
     * @param auth the new authenticator, may be null
     */
    public synchronized void authChanged(Auth auth) {
        try {
            if (auth != null && auth.isResync() && auth.getResyncPeriod() > 0) {
                Logs.APP_LOG.info("scheduling user synchronisation with " + auth.getAuthType() + " every " + auth.getResyncPeriod() + "ms");
                quartzManager.schedulePeriodicJob(JOB_NAME, QuartzManager.SYSTEM, UserSynchroniserJob.class,
                        auth.getResyncPeriod(), true, null);
            } else {
                quartzManager.deleteJob(JOB_NAME, QuartzManager.SYSTEM);
            }
        } catch (SchedulerException e) {
            Logs.APP_LOG.error("Could not schedule the user synchronisation", e);
        }
    }

    public synchronized void stop() {
        try {
            quartzManager.deleteJob(JOB_NAME, QuartzManager.SYSTEM);
        } catch (SchedulerException e) {
            Logs.APP_LOG.warn("Could not remove the user synchronisation job", e);
        }
    }
}
