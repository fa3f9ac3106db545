package com.evbevex.crucible.hibernate;

import com.atlassian.fisheye.event.FisheyeEventPublisher;
import com.evbevex.fisheye.logging.Logs;

import org.hibernate.Transaction;

/**
 * Publishes the events queued in the session (HibernateUtil.enqueueEvent) once the transaction
 * has committed; a rollback drops them.
 */
public class PostTransactionEventPublicationListener extends EmptyHibernateListener {
    @Override
    public void afterTransactionCommit(Transaction tx) {
        for (FisheyeEventPublisher.EventPublication event : HibernateUtil.drainSessionEventQueue()) {
            try {
                event.publish();
            } catch (RuntimeException e) {
                Logs.APP_LOG.error("Error publishing event after commit", e);
            }
        }
    }

    @Override
    public void afterTransactionRollback(Transaction tx) {
        HibernateUtil.drainSessionEventQueue();
    }
}
