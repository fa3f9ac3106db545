/*
 * Checks that a PriorityLock hands itself to its highest-priority waiter. The test thread holds
 * the lock while two waiters queue, lower priority first. It then releases the lock, and the order
 * in which the waiters record themselves in a synchronized list shows who went first.
 */
package com.atlassian.fecru.locks;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TwoLevelPriorityLockTest {

    @Test(timeout = 10000)
    public void higherPriorityWaiterGoesFirst() throws Exception {
        final PriorityLock lock = new TwoLevelPriorityLock();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        // Held by the test thread, so both waiters block; the priority-49 thread starts waiting
        // before the priority-50 one.
        lock.lock(50);
        Thread background = waiter(lock, 49, order);
        Thread request = waiter(lock, 50, order);
        lock.unlock();
        background.join();
        request.join();
        assertEquals(50, (int) order.get(0));
        assertEquals(49, (int) order.get(1));
    }

    private static Thread waiter(final PriorityLock lock, final int priority, final List<Integer> order) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                lock.lock(priority);
                order.add(priority);
                lock.unlock();
            }
        };
        t.start();
        // Polls until the thread is parked in WAITING, so each waiter is queued before the next is
        // started and the start order is fixed. A thread that never enters that state keeps the
        // loop going until the test's 10-second timeout.
        while (t.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return t;
    }
}
