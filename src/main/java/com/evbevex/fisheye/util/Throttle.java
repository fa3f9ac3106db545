package com.evbevex.fisheye.util;

/**
 * Limits how often operations (e.g. commands sent to a repository server) start: apply waits until
 * the next operation may begin. Without a rate set, nothing waits. Shared between threads.
 */
public class Throttle
{
    private long intervalNanos;
    private long nextStart = System.nanoTime();

    /**
     * @param operationsPerSecond how many operations may start each second; 0 or less for no limit
     */
    public synchronized void setOperationsPerSecond(float operationsPerSecond)
    {
        intervalNanos = operationsPerSecond > 0 ? (long) (1000000000L / operationsPerSecond) : 0;
    }

    /**
     * Waits (when a rate is set) until this operation may start. An interrupt ends the wait early and
     * keeps the thread's interrupted status.
     */
    public void apply()
    {
        long wait;
        synchronized (this)
        {
            if (intervalNanos <= 0)
            {
                return;
            }
            long now = System.nanoTime();
            long start = Math.max(now, nextStart);
            nextStart = start + intervalNanos;
            wait = start - now;
        }
        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
