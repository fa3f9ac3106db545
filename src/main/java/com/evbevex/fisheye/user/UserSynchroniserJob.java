/*
 * A Quartz job that resynchronises users by calling synchroniseUsers with createUsers false. It
 * logs any failure instead of rethrowing it and closes the Hibernate session afterwards.
 */
package com.evbevex.fisheye.user;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.Resource;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public final class UserSynchroniserJob implements StatefulJob {

    @Resource
    private UserManager userManager;

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Logs.APP_LOG.info("Starting resynchronising users");
            userManager.synchroniseUsers(false);
        } catch (Exception e) {
            Logs.APP_LOG.error("Error during the current user synchronisation", e);
        } finally {
            // Runs after both successful and failed synchronisation.
            HibernateUtil.closeSession();
        }
    }
}
