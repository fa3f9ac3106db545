package com.evbevex.fisheye.rep;

import com.atlassian.fecru.properties.RepositoryPropertyManager;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares memory between the running repositories' databases. Each running repository gets an
 * equal part of the database memory budget as its cache size. A background thread watches the
 * free heap; when it falls under the configured threshold, the database of the repository used
 * least recently is closed (passivated) and is opened again on its next use.
 */
public class PassivateManager {

    /** part of the maximum heap all repository database caches may use together */
    private static final double CACHE_BUDGET_FRACTION = 0.25;
    private static final long MIN_CACHE_SIZE = 1L << 20;

    private final RepositoryPropertyManager repositoryPropertyManager;
    /** runnable repositories, least recently used first */
    private final LinkedHashMap<RepositoryHandle, Boolean> runnable = new LinkedHashMap<RepositoryHandle, Boolean>(16, 0.75f, true);
    private final Map<RepositoryHandle, Boolean> toPassivate = new LinkedHashMap<RepositoryHandle, Boolean>();
    private long passivations;
    private Thread backgroundThread;
    private volatile boolean stopped;

    public PassivateManager(RepositoryPropertyManager repositoryPropertyManager) {
        this.repositoryPropertyManager = repositoryPropertyManager;
    }

    /**
     * Starts the background thread that watches the heap.
     */
    public synchronized void load() {
        if (backgroundThread != null) {
            return;
        }
        stopped = false;
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                while (!stopped) {
                    try {
                        Thread.sleep(FishEyeSysProps.PASSIVATION_GC_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    checkMemory();
                }
            }
        }, "PassivateManager");
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    public synchronized void stopBackgroundThread() {
        stopped = true;
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
    }

    private void checkMemory() {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        List<RepositoryHandle> check;
        synchronized (this) {
            if ((double) free / rt.maxMemory() < FishEyeSysProps.PASSIVATION_GC_THRESHOLD) {
                for (Map.Entry<RepositoryHandle, Boolean> e : runnable.entrySet()) {
                    if (e.getValue()) {
                        toPassivate.put(e.getKey(), Boolean.TRUE);
                        break;
                    }
                }
            }
            check = new ArrayList<RepositoryHandle>(runnable.keySet());
        }
        for (RepositoryHandle handle : check) {
            handle.checkForPassivation();
        }
    }

    /**
     * @return the database cache size the repository is to use
     */
    public synchronized long repositoryBecameRunnable(RepositoryHandle handle) {
        runnable.put(handle, Boolean.FALSE);
        return getCacheSize();
    }

    public synchronized void repositoryNoLongerRunnable(RepositoryHandle handle) {
        runnable.remove(handle);
        toPassivate.remove(handle);
    }

    public synchronized void updateOnDbOpen(RepositoryHandle handle, long cacheSize) {
        if (runnable.containsKey(handle)) {
            runnable.put(handle, Boolean.TRUE);
        }
    }

    public synchronized void updateOnDbClose(RepositoryHandle handle, long cacheSize) {
        if (runnable.containsKey(handle)) {
            runnable.put(handle, Boolean.FALSE);
        }
        if (toPassivate.remove(handle) != null) {
            passivations++;
        }
    }

    public synchronized void updateOnAcquire(RepositoryHandle handle, boolean dbOpen) {
        if (runnable.containsKey(handle)) {
            // marks it as used most recently
            runnable.put(handle, dbOpen);
        }
    }

    public synchronized void updateOnRelease(RepositoryHandle handle, boolean dbClosed) {
        if (runnable.containsKey(handle)) {
            runnable.put(handle, !dbClosed);
        }
        if (dbClosed) {
            toPassivate.remove(handle);
        }
    }

    public synchronized boolean needsPassivation(RepositoryHandle handle) {
        return toPassivate.containsKey(handle);
    }

    public synchronized long getCacheSize() {
        long budget = (long) (Runtime.getRuntime().maxMemory() * CACHE_BUDGET_FRACTION);
        return Math.max(MIN_CACHE_SIZE, budget / Math.max(1, runnable.size()));
    }

    public synchronized PassivationStats getPassivationStats() {
        int open = 0;
        for (Boolean isOpen : runnable.values()) {
            if (isOpen) {
                open++;
            }
        }
        return new PassivationStats(runnable.size(), open, passivations, getCacheSize());
    }
}
