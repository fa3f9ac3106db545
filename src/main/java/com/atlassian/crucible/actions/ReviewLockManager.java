package com.atlassian.crucible.actions;

import com.atlassian.fugue.Pair;
import com.atlassian.guava.util.concurrent.Striped;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.logging.Logs;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.springframework.stereotype.Component;

@Component
public class ReviewLockManager {
    /**
     * The stripe count is passed to Guava as given. Locks are created lazily, held weakly, and
     * looked up by review id, so the same id always maps to the same lock.
     */
    private final Striped<Lock> locks = Striped.lazyWeakLock(1073741825);

    /**
     * Obtains a lock on the given {@link Review}.  If the lock can be obtained, executes the callable.  Otherwise
     * throws an exception.
     *
     * @param review the Review to lock
     * @param callable a callable to execute while holding the lock
     * @param <T> the return type of the callable
     * @return the result of the callable
     */
    public <T> T withReviewLock(Review review, Callable<T> callable) {
        // Acquired outside the try, so if the wait fails or times out, the finally block never
        // unlocks a lock this thread does not hold.
        Lock reviewLock = lock(review.getId());

        try {
            return callable.call();
        } catch (Exception e1) {
            if (e1 instanceof RuntimeException) {
                throw (RuntimeException) e1;
            }
            throw new RuntimeException(e1);
        } finally {
            reviewLock.unlock();
        }
    }

    private Lock lock(int reviewId) {
        Lock lock = locks.get(reviewId);
        try {
            Pair<Integer, TimeUnit> timeout = getTimeout();
            // A timeout is a failure rather than a wait without end. The caller gets a
            // RuntimeException and the callable never runs.
            if (!lock.tryLock(timeout.left(), timeout.right())) {
                final String errorMessage = "Timed out waiting to lock Review " + reviewId;
                Logs.APP_LOG.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }
            return lock;
        } catch (InterruptedException e) {
            final String errorMessage = "Interrupted while waiting to lock Review " + reviewId;
            Logs.APP_LOG.error(errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * @return the time to wait for the lock; a pair of number of units and a unit
     */
    protected Pair<Integer, TimeUnit> getTimeout() {
        return Pair.pair(10, TimeUnit.MINUTES);
    }
}
