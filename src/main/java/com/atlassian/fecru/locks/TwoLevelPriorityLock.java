package com.atlassian.fecru.locks;

import java.util.TreeMap;

/**
 * A reentrant priority lock: when it is released, a waiting thread of the highest priority gets
 * it. Threads of equal priority get it in no set order.
 */
public class TwoLevelPriorityLock implements PriorityLock {
    /** priority -> number of threads waiting at that priority */
    private final TreeMap<Integer, Integer> waiting = new TreeMap<Integer, Integer>();
    private Thread owner;
    private int holds;

    public synchronized void lock(int priority) {
        Thread me = Thread.currentThread();
        if (owner == me) {
            holds++;
            return;
        }
        addWaiter(priority, 1);
        boolean interrupted = false;
        try {
            while (owner != null || waiting.lastKey() > priority) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            addWaiter(priority, -1);
        }
        owner = me;
        holds = 1;
        if (interrupted) {
            me.interrupt();
        }
    }

    public synchronized void unlock() {
        if (owner != Thread.currentThread()) {
            throw new IllegalMonitorStateException("lock not held by " + Thread.currentThread().getName());
        }
        if (--holds == 0) {
            owner = null;
            notifyAll();
        }
    }

    private void addWaiter(int priority, int delta) {
        Integer count = waiting.get(priority);
        int n = (count == null ? 0 : count) + delta;
        if (n == 0) {
            waiting.remove(priority);
        } else {
            waiting.put(priority, n);
        }
    }
}
