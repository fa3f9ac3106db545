/*
 * Runs shell commands through ExternalProcess with an ActivityLogMonitor attached, then reads the
 * single logged activity back from a RecentHistory. The tests check that it is finished, names the
 * command, and keeps the error output only when the process fails.
 */
package com.evbevex.fisheye.rep.activity;

import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.util.RecentHistory;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each external process run for a repository is logged as an activity, archived when it
 * ends, with the error output when it fails.
 */
public class ActivityLogMonitorTest {

    /**
     * Both output and error go to string handlers, and the monitor records into the given history.
     */
    private ActivityLog run(RecentHistory<ActivityLog> history, String script) {
        ExternalProcess process = new ExternalProcessBuilder()
                .command(Arrays.asList("sh", "-c", script))
                .handlers(new StringOutputHandler(), new StringOutputHandler())
                .addMonitor(new ActivityLogMonitor(history, null))
                .build();
        process.execute();
        ActivityLog[] items = history.getAllItems();
        // Each test passes a fresh history and runs one process, so the first item is that
        // process's log.
        return items[0];
    }

    @Test
    public void successfulProcessIsArchivedWithoutError() {
        RecentHistory<ActivityLog> history = new RecentHistory<ActivityLog>(10);
        ActivityLog log = run(history, "exit 0");
        assertTrue(log.getActivity().contains("exit 0"));
        assertTrue(log.isFinished());
        assertNull(log.getError());
    }

    @Test
    public void failingProcessKeepsItsErrorOutput() {
        RecentHistory<ActivityLog> history = new RecentHistory<ActivityLog>(10);
        // The exit status 3 marks the process as failed, and trim drops the newline that echo
        // writes after the message.
        ActivityLog log = run(history, "echo no such revision >&2; exit 3");
        assertTrue(log.isFinished());
        assertEquals("no such revision", log.getError().trim());
    }
}
