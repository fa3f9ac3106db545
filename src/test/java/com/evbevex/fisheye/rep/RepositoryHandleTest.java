package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.RepositoryEvent;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A started repository: once scanned it is running and idle with polling on; a stop publishes the
 * stopping and stopped events, ping requests to a stopped handle are dropped, and the repository
 * manager's own start path stays behind the licence's run permit.
 */
public class RepositoryHandleTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void runsIdlesStopsAndRestartsOnlyWithRunPermit() throws Exception {
        RepositoryHandle handle = fe.getHandle();
        assertTrue(handle.isRunning());
        assertNull("idle after the initial scan", handle.getDetailedStateDescription());
        assertFalse(handle.getStatus().isPollingDisabled());
        assertTrue(handle.getEffectivePollPeriod() > 0);

        Listener listener = new Listener();
        ((EventPublisher) fe.getBean("eventPublisher")).register(listener);
        assertTrue(handle.tryStop(10000));
        assertEquals("[RepositoryStoppingEventImpl, RepositoryStoppedEventImpl]", listener.events.toString());
        assertEquals("Stopped", handle.getDetailedStateDescription());

        handle.oneOffScan(false);
        try {
            handle.acquireEngine();
            fail("engine of a stopped repository");
        } catch (RepositoryHandle.StateException expected) {
        }

        try {
            AppConfig.getsConfig().getRepositoryManager().runRepository(ScannedRepositoryInstance.REPOSITORY_NAME);
            fail("started without a licence");
        } catch (LicensePolicyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not allow any running repositories"));
        }
        assertTrue(handle.isStopped());
    }

    /** Records the simple class names of the repository events it is given. */
    public static class Listener {
        final List<String> events = new CopyOnWriteArrayList<String>();

        @EventListener
        public void onEvent(RepositoryEvent event) {
            events.add(event.getClass().getSimpleName());
        }
    }
}
