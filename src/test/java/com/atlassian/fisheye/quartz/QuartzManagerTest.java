/*
 * Starts QuartzManager instances over one shared temporary directory, giving each its own
 * in-memory Quartz scheduler through reflection. A second manager started on the same directory
 * stands in for a restart of the first, so cron jobs written to quartzcron.properties must come
 * back. The After method shuts down every scheduler the test created. One test writes a line
 * naming a class that does not exist, then expects the job to be absent and the file left empty.
 */
package com.atlassian.fisheye.quartz;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Cron jobs scheduled by users are stored in quartzcron.properties and scheduled again when the
 * manager starts; entries that cannot be scheduled are dropped from the file.
 */
public class QuartzManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Collects every scheduler made, so shutdown can stop them all. Its size also numbers the
     * scheduler instance names.
     */
    private final List<Scheduler> schedulers = new ArrayList<Scheduler>();

    @After
    public void shutdown() throws Exception {
        for (Scheduler scheduler : schedulers) {
            scheduler.shutdown();
        }
    }

    private QuartzManager startManager() throws Exception {
        Properties props = new Properties();
        // StdSchedulerFactory keeps schedulers by instance name. Names test0, test1 and so on give
        // each restart a fresh scheduler rather than the one already registered under that name.
        props.setProperty("org.quartz.scheduler.instanceName", "test" + schedulers.size());
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        // There is one worker thread and a RAM job store, so Quartz itself keeps nothing between
        // managers. Anything a restarted manager knows must come from the properties file.
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
        schedulers.add(scheduler);
        QuartzManager manager = new QuartzManager();
        // The scheduler goes into the private quartzScheduler field by reflection. The directory
        // is set before start, so the stored jobs are there when the manager starts.
        Field field = QuartzManager.class.getDeclaredField("quartzScheduler");
        field.setAccessible(true);
        field.set(manager, scheduler);
        manager.setDir(dir.getRoot());
        manager.start();
        return manager;
    }

    @Test
    public void scheduledCronJobSurvivesRestart() throws Exception {
        QuartzManager manager = startManager();
        assertTrue(manager.scheduleCronJob("nightly", "reports", NightlyJob.class, "0 0 2 * * ?", false));
        // A second schedule under the same name and group returns false. The restart below still
        // sees the 2 a.m. expression, so the stored entry was not replaced by the 3 a.m. one.
        assertFalse(manager.scheduleCronJob("nightly", "reports", NightlyJob.class, "0 0 3 * * ?", false));

        QuartzManager restarted = startManager();
        assertEquals("0 0 2 * * ?", restarted.getJobInfo("nightly", "reports").getCronExpression());
        assertEquals(1, restarted.getAllJobs().size());
    }

    @Test
    public void nestedJobClassSurvivesRestart() throws Exception {
        // NestedJob is a static nested class, whose binary name contains a dollar sign. The stored
        // class name must still load after the restart.
        startManager().scheduleCronJob("nested", "reports", NestedJob.class, "0 0 2 * * ?", false);
        assertEquals("0 0 2 * * ?", startManager().getJobInfo("nested", "reports").getCronExpression());
    }

    public static class NestedJob implements Job {
        public void execute(JobExecutionContext context) {
        }
    }

    @Test
    public void entryWithUnknownJobClassIsDropped() throws Exception {
        FileWriter out = new FileWriter(new File(dir.getRoot(), "quartzcron.properties"));
        // Properties parsing splits this line into the key "broken;reports" and the value "0 0 2 *
        // * ?;com.example.NoSuchJob". That value is a cron expression and a class name joined by a
        // semicolon.
        out.write("broken;reports=0 0 2 * * ?;com.example.NoSuchJob\n");
        out.close();

        QuartzManager manager = startManager();
        assertNull(manager.getJobInfo("broken", "reports"));

        Properties stored = new Properties();
        java.io.FileReader in = new java.io.FileReader(new File(dir.getRoot(), "quartzcron.properties"));
        stored.load(in);
        in.close();
        // An empty reload means starting the manager removed the entry it could not schedule.
        assertTrue(stored.isEmpty());
    }
}

/**
 * A job class stored by name.
 */
class NightlyJob implements Job {
    public void execute(JobExecutionContext context) {
    }
}
