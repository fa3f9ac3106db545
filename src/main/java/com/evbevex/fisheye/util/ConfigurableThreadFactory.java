package com.evbevex.fisheye.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after a prefix and a running number (e.g. "RepoStarter-1"), daemon or not.
 */
public class ConfigurableThreadFactory implements ThreadFactory
{
    private final String prefix;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public ConfigurableThreadFactory(String prefix, boolean daemon)
    {
        this.prefix = prefix.endsWith("-") ? prefix : prefix + "-";
        this.daemon = daemon;
    }

    public Thread newThread(Runnable r)
    {
        Thread t = new Thread(r, prefix + count.incrementAndGet());
        t.setDaemon(daemon);
        return t;
    }
}
