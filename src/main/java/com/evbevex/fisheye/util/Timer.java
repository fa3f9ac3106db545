package com.evbevex.fisheye.util;

import org.apache.log4j.Logger;

/**
 * Times a named piece of work and logs, at debug level on the "fisheye.perf.timer" logger, the time
 * from the start (and from the previous mark) at each mark and at the end.
 */
public class Timer
{
    private static final Logger TIMER_LOG = Logger.getLogger("fisheye.perf.timer");

    private final String name;
    private final long start;
    private long last;

    public Timer(String name)
    {
        this.name = name;
        this.start = System.currentTimeMillis();
        this.last = start;
    }

    /**
     * Logs the time taken so far, and since the previous mark, under the given label.
     */
    public void mark(String label)
    {
        long now = System.currentTimeMillis();
        if (TIMER_LOG.isDebugEnabled())
        {
            TIMER_LOG.debug(name + ": " + label + " at " + (now - start) + " ms (+" + (now - last) + " ms)");
        }
        last = now;
    }

    /**
     * Logs the total time.
     *
     * @return the milliseconds since the timer was created
     */
    public long end()
    {
        long elapsed = System.currentTimeMillis() - start;
        if (TIMER_LOG.isDebugEnabled())
        {
            TIMER_LOG.debug(name + " took " + elapsed + " ms");
        }
        return elapsed;
    }

    /**
     * Logs the total time with a closing label.
     */
    public long end(String label)
    {
        long elapsed = System.currentTimeMillis() - start;
        if (TIMER_LOG.isDebugEnabled())
        {
            TIMER_LOG.debug(name + ": " + label + ", took " + elapsed + " ms");
        }
        return elapsed;
    }
}
