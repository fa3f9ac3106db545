package com.evbevex.crucible.hibernate;

import com.atlassian.fisheye.event.FisheyeEventPublisher;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * A thread's Hibernate session and its transaction. Transactions nest: each beginTx is matched by
 * a commitTx, and only the outermost commit commits; rollbackIfNotCommitedTx after a nested level's
 * commit leaves the outer transaction open. Events queued during the transaction are
 * published after it commits.
 */
public class SessionState {
    private final Session session;
    private Transaction tx;
    private int depth;
    // a nested level was committed: its own rollbackIfNotCommitedTx leaves the outer transaction be
    private boolean nestedCommitted;
    private final List<FisheyeEventPublisher.EventPublication> queuedEvents = new ArrayList<FisheyeEventPublisher.EventPublication>();

    public SessionState(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public Transaction getTx() {
        return tx;
    }

    private boolean isActive() {
        return tx != null && tx.isActive();
    }

    public void beginTx() {
        if (!isActive()) {
            tx = session.beginTransaction();
            depth = 0;
        }
        depth++;
        nestedCommitted = false;
    }

    /**
     * Begins a transaction if none is active; an active one is joined without nesting.
     */
    public void ensureTx() {
        if (!isActive()) {
            tx = session.beginTransaction();
            depth = 1;
        }
    }

    public void commitTx() {
        if (isActive()) {
            depth--;
            nestedCommitted = depth > 0;
            if (depth <= 0) {
                depth = 0;
                tx.commit();
            }
        }
    }

    public void commitAllTx() {
        if (isActive()) {
            depth = 0;
            tx.commit();
        }
    }

    public void rollbackIfNotCommitedTx() {
        if (nestedCommitted) {
            nestedCommitted = false;
            return;
        }
        if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack() && tx.isActive()) {
            forceRollbackTx();
        }
    }

    public void forceRollbackTx() {
        depth = 0;
        nestedCommitted = false;
        if (isActive()) {
            tx.rollback();
        }
        session.clear();
    }

    public void enqueueEvent(FisheyeEventPublisher.EventPublication event) {
        queuedEvents.add(event);
    }

    public List<FisheyeEventPublisher.EventPublication> drainQueuedEvents() {
        List<FisheyeEventPublisher.EventPublication> events = new ArrayList<FisheyeEventPublisher.EventPublication>(queuedEvents);
        queuedEvents.clear();
        return events;
    }
}
