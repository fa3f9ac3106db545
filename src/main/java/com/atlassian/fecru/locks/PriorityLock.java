package com.atlassian.fecru.locks;

/**
 * A lock that is granted to the waiting thread of highest priority first.
 */
public interface PriorityLock {
    /**
     * Waits until the lock is free and no thread of a higher priority is waiting for it.
     */
    void lock(int priority);

    void unlock();
}
