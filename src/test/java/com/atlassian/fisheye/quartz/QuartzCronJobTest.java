package com.atlassian.fisheye.quartz;

import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.junit.Rule;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A cron job registered with the context's QuartzManager, once it is started as Run starts it,
 * fires on its schedule, as a job made with the beans it asks for.
 */
public class QuartzCronJobTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void registeredCronJobFires() throws Exception {
        QuartzManager manager = (QuartzManager) fe.getBean("quartzManager");
        manager.start();
        assertTrue(manager.scheduleCronJob("tick", "test", TickJob.class, "* * * * * ?", false));

        assertTrue("the job did not fire", TickJob.FIRED.await(5, TimeUnit.SECONDS));
        assertSame(manager, TickJob.seenManager);
        assertTrue(manager.getJobInfo("tick", "test") != null);
    }

    /** Counts its firings; its manager is set by the context when the scheduler makes it. */
    public static class TickJob implements Job {
        static final CountDownLatch FIRED = new CountDownLatch(1);
        static volatile QuartzManager seenManager;

        @Resource
        private QuartzManager quartzManager;

        public void execute(JobExecutionContext context) {
            seenManager = quartzManager;
            FIRED.countDown();
        }
    }
}
