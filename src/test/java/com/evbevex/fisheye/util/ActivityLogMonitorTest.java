package com.evbevex.fisheye.util;

import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.StringObfuscator;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.rep.activity.ActivityLog;
import com.evbevex.fisheye.rep.activity.ActivityLogMonitor;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * External VCS processes are logged as repository activities, with their outcome.
 */
public class ActivityLogMonitorTest
{
    private final StringObfuscator hidePasswords = new StringObfuscator()
    {
        public String obfuscate(String s)
        {
            return s.replace(":secret@", ":********@");
        }
    };

    private ActivityLog run(RecentHistory<ActivityLog> history, String script)
    {
        PluggableProcessHandler handler = new PluggableProcessHandler();
        handler.setErrorHandler(new StringOutputHandler());
        new ExternalProcessBuilder()
                .command(Arrays.asList("sh", "-c", script, "http://bob:secret@host/repo"))
                .handler(handler)
                .addMonitor(new ActivityLogMonitor(history, hidePasswords))
                .build()
                .execute();
        ActivityLog[] items = history.getAllItems();
        assertEquals(1, items.length);
        return items[0];
    }

    @Test
    public void failedProcessIsArchivedWithItsErrorOutputAndHiddenPassword()
    {
        ActivityLog log = run(new RecentHistory<ActivityLog>(10), "echo 'fatal: no repo' >&2; exit 3");
        assertTrue(log.isFinished());
        assertEquals("fatal: no repo\n", log.getError());
        assertTrue(log.getActivity(), log.getActivity().contains("http://bob:********@host/repo"));
        assertFalse(log.getActivity().contains("secret"));
    }

    @Test
    public void successfulProcessHasNoError()
    {
        ActivityLog log = run(new RecentHistory<ActivityLog>(10), "exit 0");
        assertTrue(log.isFinished());
        assertNull(log.getError());
    }
}
