package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A scan that stores a new changeset updates the cache, and the "commitEventGenerator" bean turns
 * that RepositoryUpdatedEvent into one commit event for the new changeset and a scan-processed
 * event naming its branch, delivered to listeners registered with the event publisher.
 */
public class CommitEventGeneratorTest {

    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void newChangesetReachesCommitListener() throws Exception {
        Listener listener = new Listener();
        ((EventPublisher) fe.getBean("eventPublisher")).register(listener);

        fe.commit("bob", "NEW.txt", "new\n");
        String csid = fe.run("git", "rev-parse", "HEAD").trim();
        fe.rescan();

        long deadline = System.currentTimeMillis() + 10000;
        while (listener.scans.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, listener.commits.size());
        assertEquals(csid, listener.commits.get(0).getChangeSetId());
        assertEquals(ScannedRepositoryInstance.REPOSITORY_NAME, listener.commits.get(0).getRepositoryName());
        assertTrue(listener.scans.get(0).getChangesetIds().contains(csid));
    }

    /** Records the events it is given. */
    public static class Listener {
        final List<CommitEvent> commits = new CopyOnWriteArrayList<CommitEvent>();
        final List<RepositoryScanProcessedEvent> scans = new CopyOnWriteArrayList<RepositoryScanProcessedEvent>();

        @EventListener
        public void onCommit(CommitEvent event) {
            commits.add(event);
        }

        @EventListener
        public void onScan(RepositoryScanProcessedEvent event) {
            scans.add(event);
        }
    }
}
