/*
 * Runs ping requests on two fixed-size thread pools, one for initial scans and one for incremental
 * ones, and keeps a daemon timer for delayed tasks. The pools start at 2 and 4 threads and can be
 * resized from the config. performRequest wraps a request so that its process method runs on the
 * pool that is chosen.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.config1.ResourcesType;
import com.evbevex.fisheye.config1.ThreadsType;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads that process repositories' ping requests: one pool for repositories still doing
 * their initial scan, one for the incremental scans of the others, so a big initial scan does
 * not hold up the polls. Sizes come from the resources part of the config.
 */
public final class PingManager {

    private static final int DEFAULT_INITIAL_THREADS = 2;
    private static final int DEFAULT_INCREMENTAL_THREADS = 4;

    /**
     * The pools are created when the class loads, with the default sizes, until setThreadConfig
     * resizes them.
     */
    private static final ThreadPoolExecutor INITIAL_POOL = createPool("InitialPinger-", DEFAULT_INITIAL_THREADS);
    private static final ThreadPoolExecutor INCREMENTAL_POOL = createPool("IncrementalPinger-", DEFAULT_INCREMENTAL_THREADS);
    private static final Timer TIMER = new Timer("PingManagerTimer", true);

    private PingManager() {
    }

    private static ThreadPoolExecutor createPool(String name, int threads) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra requests wait in
        // the queue instead of adding threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ConfigurableThreadFactory(name, true));
        // Idle threads, core threads included, end after 60 seconds, so an idle pool holds no
        // threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static Executor getExecutor(boolean initial) {
        return initial ? INITIAL_POOL : INCREMENTAL_POOL;
    }

    public static void performRequest(boolean initial, final PingRequest request) {
        getExecutor(initial).execute(new Runnable() {
            public void run() {
                request.process();
            }
        });
    }

    public static void schedule(TimerTask task, long delay) {
        // A negative delay is clamped to 0, since Timer.schedule rejects negative delays.
        TIMER.schedule(task, Math.max(0, delay));
    }

    public static int getInitialIndexingThreads() {
        return INITIAL_POOL.getMaximumPoolSize();
    }

    /**
     * Resizes the pools to the configured maximum thread counts.
     */
    public static void setThreadConfig(ResourcesType resources) {
        if (resources.isSetInitialIndexThreads()) {
            resize(INITIAL_POOL, resources.getInitialIndexThreads());
        }
        if (resources.isSetIncrementalIndexThreads()) {
            resize(INCREMENTAL_POOL, resources.getIncrementalIndexThreads());
        }
    }

    private static void resize(ThreadPoolExecutor pool, ThreadsType threads) {
        if (threads.getMax() == null) {
            return;
        }
        // A configured maximum below 1 becomes 1; for example, 0 gives one thread.
        int max = Math.max(1, threads.getMax().intValue());
        // The order keeps the core size from exceeding the maximum, which ThreadPoolExecutor
        // rejects; for example, 4 to 8 sets max to 8 and then core to 8, while 4 to 2 sets core to
        // 2 and then max to 2.
        if (max >= pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(max);
            pool.setCorePoolSize(max);
        } else {
            pool.setCorePoolSize(max);
            pool.setMaximumPoolSize(max);
        }
    }
}
