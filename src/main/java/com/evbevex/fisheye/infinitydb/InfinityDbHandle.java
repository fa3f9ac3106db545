package com.evbevex.fisheye.infinitydb;

import com.atlassian.fisheye.util.DevMode;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._n9vw1pIDB;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This represents an InfinityDB file, where is can be closed
 * and reopened over its lifetime.  The appropriate
 * methods of the InfinityDB _ItemSpace are exposed via the atomicity of the DB handle
 */
public class InfinityDbHandle implements UniqueStringTableFactory {

    //
    // the stats for InfinityDB
    //
    private static final AtomicLong hits = new AtomicLong();
    private static final AtomicLong misses = new AtomicLong();
    private static final AtomicLong closes = new AtomicLong();

    private final ReentrantLock access = new ReentrantLock();

    private final File file;
    private volatile long desiredCacheSize;
    private volatile long actualCacheSize;

    private final DbStateChangeCallback dbStateChangeCallback;

    // note the open creates the wrapper, and it only goes away once close is called
    // so if we see a null here we know we are closed
    private volatile InfinityDbWrapper wrapper;

    // we track our open trace in dev mode
    private Exception openTrace;

    public InfinityDbHandle(File file) {
        // Default desired cache size, with no state change callback.
        this(file, 2500000L, null);
    }

    public InfinityDbHandle(File file, long desiredCacheSize, DbStateChangeCallback dbStateChangeCallback) {
        this.file = file;
        this.desiredCacheSize = desiredCacheSize;
        this.dbStateChangeCallback = dbStateChangeCallback;
        actualCacheSize = 0;
    }

    @Override
    public UniqueStringTable createUniqueStringTable(Object tableId) {
        return UniqueStringTable.DelegatorFactory.Builder.get().delegate(new UniqueStringTableImpl(this, (_EntityClass) tableId));
    }

    /**
     * Opens the file on demand, so a closed handle is reopened by the next get(). An IOException
     * is rethrown as DbException.
     */
    public _ItemSpace get() throws DbException {
        try {
            return open();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private _ItemSpace open() throws IOException {
        boolean hit = true;
        InfinityDbWrapper current = wrapper;
        // The fast path reads the volatile wrapper without the lock. The second check under the
        // lock stops two threads from both opening the file.
        if (current == null) {
            boolean databaseOpened = false;
            try {
                access.lock();
                current = wrapper;
                if (current == null) {
                    hit = false;
                    Logs.APP_LOG.debug("opening " + file + " with cachesize=" + desiredCacheSize);
                    InfinityDbUtil.createIfNeccessary(file);
                    final _n9vw1pIDB db = _n9vw1pIDB.open(file.getPath(), true, desiredCacheSize);
                    // Records the size this open used, since desiredCacheSize may change later and
                    // only applies at the next open.
                    actualCacheSize = desiredCacheSize;
                    if (DevMode.isDevMode()) {
                        openTrace = new Exception("DB open Trace");
                    }
                    current = new InfinityDbWrapper(db);
                    wrapper = current;
                    databaseOpened = true;
                }
            } finally {
                access.unlock();
            }
            // The callback runs outside the lock, and only for the call that actually opened the
            // file.
            if (dbStateChangeCallback != null && databaseOpened) {
                dbStateChangeCallback.onOpen(actualCacheSize);
            }
        }
        // A miss is counted only by the call that opened the file. Threads that waited on the lock
        // and then found it open count as hits.
        if (hit) {
            hits.incrementAndGet();
        } else {
            misses.incrementAndGet();
        }
        return current;
    }

    public void close() throws IOException {
        // Read before close resets actualCacheSize to 0, so onClose receives the size the file was
        // opened with.
        final long currentSize = actualCacheSize;
        boolean dbClosed = false;
        try {
            access.lock();
            final InfinityDbWrapper dbWrapper = wrapper;

            // all must be set to null
            wrapper = null;
            openTrace = null;

            // wrapper is cleared before dbWrapper.close(). If that close throws, the handle still
            // reads as closed and the next get() opens the file again, but the close counter and
            // callback are skipped.
            if (dbWrapper != null) {
                Logs.APP_LOG.debug("closing " + file);
                dbWrapper.close();
                closes.incrementAndGet();
                actualCacheSize = 0;
                dbClosed = true;
            }
        } finally {
            access.unlock();
        }
        if (dbStateChangeCallback != null && dbClosed) {
            dbStateChangeCallback.onClose(currentSize);
        }
    }

    public void commit() throws IOException {
        try {
            access.lock();
            // Commit and rollback do nothing while the handle is closed.
            if (wrapper != null) {
                wrapper.commit();
            }
        } finally {
            access.unlock();
        }
    }

    public void rollback() throws IOException {
        try {
            access.lock();
            if (wrapper != null) {
                wrapper.rollback();
            }
        } finally {
            access.unlock();
        }
    }

    public boolean isOpen() {
        try {
            access.lock();
            return wrapper != null;
        } finally {
            access.unlock();
        }
    }

    public boolean isDirty() {
        final InfinityDbWrapper current = wrapper;
        return current != null && current.isDirty();
    }

    public long getDesiredCacheSize() {
        // changing the size while it is open has no impact.
        return desiredCacheSize;
    }

    /**
     * Takes effect at the next open only; an open file keeps the size it was opened with.
     */
    public void setDesiredCacheSize(long desiredCacheSize) {
        this.desiredCacheSize = desiredCacheSize;
    }

    public File getFile() {
        return file;
    }

    /**
     * returnst the exception that basically has the stack trace of who opened
     * this DB if running in dev mode.  Null otherwise (or if no-one has it open)
     *
     * @return teh exception with the trace or null
     */
    public Exception getOpenTrace() {
        return openTrace;
    }

    public static class AccessStats {
        private final long hitCount;
        private final long missCount;
        private final long closeCount;

        public AccessStats(long hitCount, long missCount, long closeCount) {
            this.hitCount = hitCount;
            this.missCount = missCount;
            this.closeCount = closeCount;
        }

        public long getHitCount() {
            return hitCount;
        }

        public long getMissCount() {
            return missCount;
        }

        public long getTotalCount() {
            return hitCount + missCount;
        }

        public long getCloseCount() {
            return closeCount;
        }

        public double getHitRate() {
            final long totalCount = getTotalCount();
            // With no accesses the rate is 1.0. For example, 3 hits and 1 miss give 0.75.
            return totalCount == 0 ? 1.0d : hitCount / (double) totalCount;
        }

        public boolean isSignificantChangeFrom(AccessStats otherStats) {
            // Hits alone never count as significant. Only a new miss, a new close, or a null
            // earlier snapshot does.
            return otherStats == null || closeCount != otherStats.closeCount || missCount != otherStats.missCount;
        }
    }

    //
    // returns the stats for this DB
    //
    public static AccessStats getAccessStats() {
        // The counters are static, so these stats cover every handle, not one file. Each counter
        // is read separately, so the three values are not one snapshot.
        return new AccessStats(hits.get(), misses.get(), closes.get());
    }
}
