package com.atlassian.fisheye.event;

/**
 * Event publication that may be held back until the current database transaction commits
 * (see HibernateUtil.enqueueEvent and PostTransactionEventPublicationListener).
 */
public final class FisheyeEventPublisher {

    private FisheyeEventPublisher() {
    }

    /**
     * One deferred publication: publish() hands the event to the event publisher.
     */
    public interface EventPublication {
        void publish();
    }
}
