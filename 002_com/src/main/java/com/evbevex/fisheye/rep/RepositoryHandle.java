package com.evbevex.fisheye.rep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.rep.ping.CrucibleIncrementalRequest;
import com.evbevex.fisheye.rep.ping.CrucibleReindexRequest;
import com.evbevex.fisheye.rep.ping.LinecountReindexRequest;
import com.evbevex.fisheye.rep.ping.OneOffPingRequest;
import com.evbevex.fisheye.rep.ping.PingRequest;
import com.evbevex.fisheye.rep.ping.RescanRequest;
import com.evbevex.fisheye.rep.ping.SynchronousCallback;
import com.evbevex.fisheye.util.Disposable;
import com.evbevex.fisheye.util.Disposer;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lifecycle wrapper for one repository. It moves between STOPPED, STARTING, RUNNING and STOPPING,
 * hands out the engine under a reference count, and waits until no caller holds the engine before
 * closing or soft-passivating it.
 */
public class RepositoryHandle
{
    /**
     * The repository is not running.
     */
    public static final int STATE_STOPPED = 0;

    /**
     * The repository is running.
     */
    public static final int STATE_RUNNING = 1;

    /**
     * The repository is in the process of stopping.
     */
    public static final int STATE_STOPPING = 2;

    /**
     * The repository is starting.
     */
    public static final int STATE_STARTING = 4;
    private final PassivateManager passivateManager;
    private boolean crucibleOnly;

    public static class StateException extends Exception {
        public StateException(String message) {
            super(message);
        }
    }

    private final String name;
    private RepositoryConfig cfg;
    private RepositoryEngine engine;
    /**
     * Volatile so the state getters can read it without mLock; every state change is made while
     * holding mLock.
     */
    private volatile int mState = STATE_STOPPED;
    private final Object mLock = new Object();
    /**
     * Number of acquire() calls not yet matched by release(); the engine is only closed or
     * soft-passivated when this is zero.
     */
    private int mAcquireCount = 0;
    /**
     * Set when passivation is wanted while the engine is in use; the last release() carries it
     * out.
     */
    private boolean needsPassivation = false;
    private boolean mDisableBackgroundUpdaterOnInit = false;
    private final RepositoryEventMulticaster eventMulticaster = new RepositoryEventMulticaster();

    private static final long INITIAL_PING_DELAY = 2000L;

    private IndexingContext indexingContext;
    private CrossRepLuceneIndex crossRepLuceneIndex;
    private final RepositoryPinger pinger;
    private final List<PingRequest> queuedRequests = new ArrayList<PingRequest>();
    private boolean indexing = false;

    /**
     * Starts at application start time and never moves backwards, because getLastModified keeps
     * the larger of this and the revision cache date.
     */
    private long lastModified = AppConfig.START_TIME;

    /** The minimum amount of time between checks for an updated time. */
    private static final long LAST_MODIFIED_CACHE_PERIOD_MS = 5000L;

    /** The next time we can update the cachd time */
    private long lastModifiedExpiryTime = 0L;

    /**
     * Guards write access to the repository caches.
     */
    private final ReentrantLock repositoryWriteAccess = new ReentrantLock();

    /**
     * Construct an instance for the named repository configuration.
     *
     * @param name name of repository.
     * @param config repository configuration.
     * @throws ConfigException if cannot load configuration.
     * @param passivateManager manages deactivation of repositories.
     * @param crossRepLuceneIndex cross-repository index.
     * @param crucibleOnly true if running in crucible only mode.
     */
    public RepositoryHandle(String name, RepositoryConfig config, PassivateManager passivateManager,
            CrossRepLuceneIndex crossRepLuceneIndex, boolean crucibleOnly) throws ConfigException {
        this.name = name;
        this.cfg = config;
        this.passivateManager = passivateManager;
        this.crucibleOnly = crucibleOnly;
        this.pinger = new RepositoryPinger(this);
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    /**
     * Merges the request into a queued one when canCombine allows, otherwise appends it. The first
     * caller that finds no processing under way drains the queue on its own thread; later callers
     * only enqueue and return.
     */
    public void queuePingRequest(PingRequest request) {
        synchronized (queuedRequests) {
            for (PingRequest queued : queuedRequests) {
                if (queued.canCombine(request)) {
                    queued.combine(request);
                    return;
                }
            }
            queuedRequests.add(request);
            if (indexing) {
                //if performing request, the running engine will pick up the new ones.
                return;
            }
            // Set while still holding the queue lock, so only one thread at a time enters
            // processPingRequests.
            indexing = true;
        }
        processPingRequests();
    }

    /**
     * Runs queued requests oldest first until the queue is empty. The flag is cleared in finally,
     * so a failing request does not leave the handle marked busy. Requests still queued after an
     * exception wait for the next queuePingRequest call.
     */
    private void processPingRequests() {
        try {
            PingRequest request;
            while ((request = getNextPingRequest()) != null) {
                if (!indexing) {
                    throw new IllegalStateException("Indexing cannot be performed without locking repository handle");
                }
                request.process();
            }
        } finally {
            indexing = false;
        }
    }

    private PingRequest getNextPingRequest() {
        synchronized (queuedRequests) {
            if (queuedRequests.isEmpty()) {
                return null;
            }
            return queuedRequests.remove(0);
        }
    }

    public void addListener(RepositoryListener l) {
        eventMulticaster.addListener(l);
    }

    public void removeListener(RepositoryListener l) {
        eventMulticaster.removeListener(l);
    }


    /**
     * Get repository name.
     *
     * @return the repository name.
     */
    public String getName() {
        return name;
    }

    /**
     * Is this repository's background update temporarily disabled on initialisation?
     *
     * @return true if this repository's background update temporarily disabled on initialisation?
     */
    public boolean isDisableBackgroundUpdaterOnInit() {
        return mDisableBackgroundUpdaterOnInit;
    }

    public void setDisableBackgroundUpdaterOnInit(boolean disableBackgroundUpdaterOnInit) {
        mDisableBackgroundUpdaterOnInit = disableBackgroundUpdaterOnInit;
    }

    /**
     * Is the repository started and running.
     *
     * @return true if running.
     */
    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    /**
     * Is the repository stopped.
     *
     * @return true if stopped.
     */
    public boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    /**
     * Is the repository stopping.
     *
     * @return true if stopping.
     */
    public boolean isStopping() {
        return mState == STATE_STOPPING;
    }

    /**
     * Is the repository starting.
     *
     * @return true if starting.
     */
    public boolean isStarting() {
        return mState == STATE_STARTING;
    }

    /**
     * Get the human-readable description of the current state.
     *
     * @return state description.
     */
    public String getStateDescription() {
        String description;
        switch (mState) {
            case STATE_RUNNING:
                description = "Running";
                break;
            case STATE_STOPPED:
                description = "Stopped";
                break;
            case STATE_STOPPING:
                description = "Stopping";
                break;
            case STATE_STARTING:
                description = "Starting";
                break;
            default:
                description = "UNKNOWN";
                break;
        }
        return description;
    }

    /**
     * Unlike getStateDescription, returns null for a running repository with no error and no scan
     * in progress. An engine error takes precedence over scanning.
     */
    public String getDetailedStateDescription() {
        switch (mState) {
            case STATE_RUNNING:
                if (getStatus().getEngineHasError()) {
                    return "Error";
                }
                else if (!getStatus().isDoneFullSlurp() || getStatus().isLocSlurpInProgress()) {
                    return "Scanning";
                }
                return null;
            case STATE_STOPPED:
                return "Stopped";
            case STATE_STOPPING:
                return "Stopping";
            case STATE_STARTING:
                return "Starting";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Stop the repository if it is running.
     *
     * @param timeout the maximum number of milliseconds to wait for a successful stop to happen.
     * @return true iff the repository was successfully stopped within the timeout period.
     */
    public boolean tryStop(long timeout) {
        // stop() only requests the stop; STOPPED is reached when the last engine holder releases.
        // The state is polled every 500 ms and checked at least once, even with a zero timeout. An
        // interrupt returns false.
        stop();

        long end = System.currentTimeMillis() + timeout;
        do
        {
            if (isStopped())
            {
                return true;
            }

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        } while (System.currentTimeMillis() <= end);

        return false;
    }


    /**
     * Stop the repository if it is running.
     */
    public void stop() {
        synchronized (mLock) {
            // A repeated stop while stopping or stopped does nothing.
            if (isStopped() || isStopping()) return;
            mState = STATE_STOPPING;
            getStatus().setStopRequested(true);
            engine.requestStop();

            Logs.APP_LOG.info("STOP requested on " + name);
            passivateManager.repositoryNoLongerRunnable(this);
            // Closes the engine now if nobody holds it; otherwise the release that brings the
            // count to zero finishes the stop.
            tryToBeginStopProcedure();
        }
    }


    /**
     * Run the repository. If the repository is already running, a StateException is thrown.
     *
     * @param config the configuration profile for the repository.
     * @throws com.evbevex.fisheye.rep.RepositoryHandle.StateException if already started
     * @throws ConfigException if bad config
     * @throws DbException if database error
     * @throws IOException if IO error
     */
    public void run(RepositoryConfig config) throws StateException, ConfigException, DbException, IOException {
        // The config is replaced even if the call then fails because the repository is not
        // stopped.
        cfg = config;
        final UpgradeManager upgradeManager =
                (UpgradeManager) SpringContext.getComponent("upgradeManager");

        synchronized (mLock) {
            if (mState != STATE_STOPPED) {
                throw new StateException("Repository [" + getName() + "] is not stopped");
            }

            // Stays STOPPED unless every step succeeds, so the finally block never leaves the
            // handle stuck in STARTING.
            int destState = STATE_STOPPED;

            try {
                mState = STATE_STARTING;

                getStatus().reset();

                if (!cfg.isEnabled()) {
                    throw new ConfigException("Repository [" + getName() + "] is not enabled");
                }
                final RepositoryEngine newengine = cfg.createRepositoryEngine(upgradeManager, getIndexingContext(),
                        crucibleOnly);

                long infDbCacheSize = passivateManager.repositoryBecameRunnable(this);
                newengine.setInfDbCacheSize(infDbCacheSize);
                newengine.start();
                // In Crucible-only mode the engine is started and then stopped at once if the
                // config cannot run without a FishEye license. It is never assigned to the engine
                // field, and the handle ends STOPPED.
                if (crucibleOnly && (!cfg.isSupportsCrucibleOnly())) {
                    newengine.requestStop();
                    Logs.APP_LOG.warn("Only Crucible license available, not starting repository " + name + ". " +
                            "Its current configuration does not support operation without a FishEye license");
                    throw new StateException("Repository configuration requires a FishEye license");
                }
                // The engine is published only after a successful start, and its update events are
                // forwarded to this handle's listeners.
                needsPassivation = false;
                engine = newengine;
                engine.addListener(new RepositoryListener() {
                    public void onRepositoryUpdate(String repositoryName) {
                        eventMulticaster.fireRepositoryUpdate(repositoryName);
                    }
                });
                destState = STATE_RUNNING;
            }
            finally {
                mState = destState;
            }
            // Must run after the state becomes RUNNING, because getEffectivePollPeriod acquires
            // the engine and gets 0 in any other state. A period of 0 means no automatic
            // incremental indexing.
            if (getEffectivePollPeriod() > 0) {
                pinger.startIncrementalIndexing(INITIAL_PING_DELAY);
            }
        }
    }

    /**
     * Returns 0 when the repository is not running or the background updater is disabled on init.
     * The engine is released only if it was acquired.
     */
    public long getEffectivePollPeriod() {
        long pollPeriod = 0;
        RepositoryEngine eng = null;
        try {
            eng = acquire();
            if (!isDisableBackgroundUpdaterOnInit()) {
                pollPeriod = eng.getPollPeriod();
            }
        } catch (StateException e) {
            //we dont care, the pollPeriod is already set to 0.
        } finally {
            if (eng != null) {
                release();
            }
        }
        return pollPeriod;
    }

    /**
     * Get an engine that will be automatically released when the current thread's disposer is disposed.
     *
     * @return a repository engine.
     * @throws StateException if the repository is not available.
     */
    public RepositoryEngine acquireEngine() throws StateException {
        // Each successful call adds one to the count and registers exactly one release with the
        // current thread's Disposer. If that Disposer is never disposed, the repository can never
        // finish stopping or passivate.
        RepositoryEngine eng;
        synchronized (mLock) {
            final Disposer disposer = Disposer.threadInstance();
            eng = acquire();
            disposer.add(new Disposable() {
                public void dispose() {
                    release();
                }
            });
        }
        return eng;
    }

    /**
     * Use this method in preference to acquireEngine to reduce the chance of errors due to engine not being returned
     *
     * @param function the function to call. 
     * @return the result of the function.
     * @throws StateException if repository unavailable.
     * @param <T>  the Output type from the function
     */
    public <T> T withEngine(Function<RepositoryEngine, T> function) throws StateException {
        // A fresh Disposer makes the release registered by acquireEngine run when this method
        // returns, even if the function throws.
        Disposer.pushThreadInstance();
        try {
            RepositoryEngine r = acquireEngine();
            return function.apply(r);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    private RepositoryEngine acquire() throws StateException {
        // Checked once without the lock to fail early, then again under mLock because the state
        // may have changed in between.
        validateRepositoryRunning();
        RepositoryEngine eng;
        synchronized (mLock) {
            validateRepositoryRunning();
            mAcquireCount++;
            if (Logs.PERF_LOG.isDebugEnabled()) Logs.PERF_LOG.debug("acquire engine on " + getName() + ", count=" + mAcquireCount);
            eng = engine;
        }
        return eng;
    }

    private void validateRepositoryRunning() throws StateException {
        if (mState != RepositoryHandle.STATE_RUNNING) {
            throw new StateException("Repository is not running");
        }
    }

    /**
     * Delete index (by deleting all cache directories). Only valid
     * when repository is not running.
     * @throws StateException if repository is running.
     */
    public void deleteIndex() throws StateException {
        // Holding mLock keeps a concurrent run() from starting an engine while the caches are
        // deleted.
        synchronized (mLock) {
            if (mState != STATE_STOPPED) {
                throw new StateException("Repository is not stopped");
            }

            cfg.deleteCache();
        }
    }

    /**
     * Gets the configudration of the repository.
     *
     * @return RepositoryConfig
     */
    public RepositoryConfig getCfg() {
        return cfg;
    }

    /**
     * Gets the status of the repository.
     *
     * @return RepositoryStatus
     */
    public RepositoryStatus getStatus() {
        return cfg.getStatus();
    }

    /**
     * Is the indexing running behind?
     *
     * @return true if index behind schedule.
     */
    public boolean isIndexBehindSchedule() throws StateException {
        if (!isRunning()) {
            return false;
        }
        return withEngine(new Function<RepositoryEngine, Boolean>() {
            public Boolean apply(RepositoryEngine input) {
                return input.isIndexBehindSchedule();
            }
        });
    }

    /**
     * Checks to see if it is time for the engine to be reset to conserve memory.
     */
    void checkForPassivation() {
        // A cache-size change also marks the engine for soft passivation. If the engine is in use,
        // the flag stays set and the last release performs it.
        synchronized (mLock) {
            if (isRunning()) {
                if (passivateManager.needsPassivation(this)) {
                    needsPassivation = true;
                }

                final long desiredSize = passivateManager.getCacheSize();
                if (desiredSize != engine.getInfDbCacheSize()) {
                    Logs.PERF_LOG.debug("request passivate (cache resize) on " + getName());
                    engine.setInfDbCacheSize(desiredSize);
                    needsPassivation = true;
                }

                if (needsPassivation && (mAcquireCount == 0)) {
                    Logs.PERF_LOG.debug("soft passivate (immediate) on " + getName());
                    engine.softPassivate();
                    needsPassivation = false;
                }
            }
        }
    }

    private void release() {
        synchronized (mLock) {
            // Keeps the count from going below zero.
            if (mAcquireCount > 0) {
                mAcquireCount--;
            }
            if (Logs.PERF_LOG.isDebugEnabled()) Logs.PERF_LOG.debug("release engine on " + getName() + ", count=" + mAcquireCount);
            if (mAcquireCount == 0) {
                if (needsPassivation) {
                    if (Logs.PERF_LOG.isDebugEnabled()) Logs.PERF_LOG.debug("soft passivate (on release) on " + getName());
                    engine.softPassivate();
                    needsPassivation = false;
                }

                // Tells the passivate manager whether the engine's database is closed once the
                // last holder has left.
                InfinityDbHandle infDb = engine.getInternalRevisionCache().getInfDb();
                passivateManager.updateOnRelease(this, !infDb.isOpen());
            }
            // Runs on every release, so a pending stop completes as soon as the count reaches
            // zero.
            tryToBeginStopProcedure();
        }
    }

    private void tryToBeginStopProcedure() {
        synchronized (mLock) {
            // Pending ping tasks are cancelled before the engine is closed. Any failure is logged,
            // and the handle still ends STOPPED with no engine, so run() can be called again.
            if (mAcquireCount == 0 && mState == STATE_STOPPING) {
                try {
                    if (engine != null) {
                        Logs.APP_LOG.debug("STOPPING " + name);
                        if (pinger != null) {
                            pinger.cancel();
                        }
                        engine.forceClose();
                    }
                }
                catch (Throwable e) {
                    Logs.APP_LOG.warn("problem stopping repository " + name, e);
                }
                finally {
                    mState = STATE_STOPPED;
                    engine = null;
                }
            }
        }
    }


    public void requestCrucibleIncrementalScan() {
        pinger.processRequest(new CrucibleIncrementalRequest(this));
    }

    public void requestCrucibleReindex() {
        requestCrucibleReindex(false);
    }

    public void requestCrucibleReindex(boolean synchronous) {
        // When true, blocks until the request's callback signals completion.
        if (synchronous) {
            SynchronousCallback sync = new SynchronousCallback();
            pinger.processRequest(new CrucibleReindexRequest(this, sync));
            sync.await();
        } else {
            pinger.processRequest(new CrucibleReindexRequest(this, null));
        }
    }

    public void requestLinecountReindex() {
        pinger.processRequest(new LinecountReindexRequest(this));
    }

    public void rescan(String start, String end) {
        pinger.processRequest(new RescanRequest(this, start, end));
    }

    public void oneOffScan(boolean synchronous) {
        if (synchronous) {
            SynchronousCallback callback = new SynchronousCallback();
            pinger.processRequest(new OneOffPingRequest(this, callback));
            callback.await();
        } else {
            pinger.processRequest(new OneOffPingRequest(this, null));
        }
    }                                    

    public long getLastModified() {
        // Refreshes from the revision cache at most once every 5000 ms, otherwise returns the
        // cached value. The expiry is set before reading, so after a DbException no retry happens
        // until it passes. If the repository is not running, the last value is returned.
        if (mState == STATE_RUNNING && lastModifiedExpiryTime < System.currentTimeMillis()) {
            try {
                RepositoryEngine eng = acquire();
                try {
                    lastModifiedExpiryTime = System.currentTimeMillis() + LAST_MODIFIED_CACHE_PERIOD_MS;
                    lastModified = Math.max(lastModified, eng.getRevisionCache().getLastModifiedDate());
                }
                finally {
                    release();
                }
            } catch (StateException ignored) {
                // this is ok...
            } catch (DbException e) {
                Logs.APP_LOG.error("Error calculating last modified date from revision cache for repository " + name, e);
            }
        }
        return lastModified;
    }

    public String toString() {
        return getName();
    }

    /**
         * A comparator that sorts repositories on the age of the last modification date. Newest repositories first.
         */
    public static final class AgeOfLastModificationComparator implements Comparator<RepositoryHandle>
    {
        public final int compare(RepositoryHandle o1, RepositoryHandle o2) {
            // Newest first: the result is positive when o2 was modified later than o1. Each
            // comparison may refresh the cached dates.
            return Long.signum(o2.getLastModified() - o1.getLastModified());
        }
    }

    /**
     * Built on first use and reused for every later run().
     */
    private IndexingContext getIndexingContext() {
        if (indexingContext == null) {
            ChangesetCommentManager changesetCommentManager = SpringContext.getComponentByClass(ChangesetCommentManager.class);
            indexingContext = IndexingContext.builder()
                    .crossRepLuceneIndex(crossRepLuceneIndex)
                    .changesetCommentManager(changesetCommentManager)
                    .build();
        }
        return indexingContext;
    }

    public boolean isManaged() {
        return getCfg().getRepositoryTypeConfig().getManaged();
    }

    /**
     * Waits up to waitTime ms; returns false on timeout or interrupt. The lock is reentrant, so a
     * thread holding it succeeds again and must release once per success.
     */
    public boolean accessRepository(long waitTime) throws DbException {
        try {
            return repositoryWriteAccess.tryLock(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logs.APP_LOG.warn("Unable to acquire repository access ", e);
            return false;
        }
    }

    public void releaseRepository() {
        // Does nothing when this thread does not hold the lock; each call releases one hold.
        if (repositoryWriteAccess.isHeldByCurrentThread()) {
            repositoryWriteAccess.unlock();
        }
    }

}
