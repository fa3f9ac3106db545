/*
 * Manages the lifecycle of one indexed repository and access to its RepositoryEngine. run()
 * creates and starts an engine under mLock, moving STOPPED to STARTING and then to RUNNING, or
 * back to STOPPED on failure, and publishes an event for each change. stop() only marks STOPPING;
 * completeStopping() closes the engine once mAcquireCount reaches zero. acquireEngine() and
 * withEngine() count each use and register its release() with the thread's Disposer. Deferred
 * passivation and a pending stop are finished on the last release. Indexing work arrives as
 * PingRequests in queuedRequests: the caller that finds no drain loop active claims
 * processingRequests and hands processPingRequests() to a PingManager executor, and a shared
 * daemon Timer re-queues the incremental request on each poll.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.event.RepositoryCacheDeletedEventImpl;
import com.atlassian.fisheye.event.RepositoryStartedEventImpl;
import com.atlassian.fisheye.event.RepositoryStartingEventImpl;
import com.atlassian.fisheye.event.RepositoryStoppedEventImpl;
import com.atlassian.fisheye.event.RepositoryStoppingEventImpl;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.infinitydb.DbStateChangeCallback;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ping.ChangesetCommentReindexRequest;
import com.evbevex.fisheye.rep.ping.CrossRepositoryRescanRequest;
import com.evbevex.fisheye.rep.ping.CrucibleIncrementalRequest;
import com.evbevex.fisheye.rep.ping.CrucibleReindexRequest;
import com.evbevex.fisheye.rep.ping.IncrementalPingRequest;
import com.evbevex.fisheye.rep.ping.LinecountReindexRequest;
import com.evbevex.fisheye.rep.ping.OneOffPingRequest;
import com.evbevex.fisheye.rep.ping.PingManager;
import com.evbevex.fisheye.rep.ping.PingRequest;
import com.evbevex.fisheye.rep.ping.RescanRequest;
import com.evbevex.fisheye.rep.ping.SynchronousCallback;
import com.evbevex.fisheye.util.Disposable;
import com.evbevex.fisheye.util.Disposer;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the top level object for a FishEye repository.
 * <p/>
 * It is the external representation of some indexed repository files. (a cvs or svn repository perhaps).
 * It can delegate to a RepositoryEngine to fulfill its contract.
 */
// note: the engine is acquired while in use, so that the repository cannot be stopped as long as
//       any readers are reading from it.
public class RepositoryHandle {

    /**
     * Guava Function that maps a handle to getName(), for use with Guava's collection transforms.
     */
    public static final Function<RepositoryHandle, String> TO_REPO_NAME = new Function<RepositoryHandle, String>() {
        @Override
        public String apply(RepositoryHandle from) {
            return from.getName();
        }
    };
	/**
	 * The pending incremental-scan task; scheduleIncrementalIndexing cancels it before replacing
	 * it, so each handle has at most one scan scheduled.
	 */
	private TimerTask incrementalTimerTask;
	/**
	 * Cache size last pushed to the engine: taken from passivateManager in run() and updated by
	 * checkForPassivation when the manager's target changes.
	 */
	private long desiredInfDbCacheSize;
	/**
	 * Set by the DB callbacks registered in run(): the reported size on open, 0 on close.
	 */
	private long currentDbCacheSize;
	/**
	 * Delay in milliseconds before the first incremental scan after a successful run().
	 */
	private static final long INITIAL_PING_DELAY = 2000;

	public enum State {STATE_STOPPED, STATE_STARTING, STATE_RUNNING, STATE_STOPPING}

	/**
	 * Thrown when attempting to start a repository that is already running.
	 * and similar situations
	 */
	public static class StateException extends RepositoryStateException {
		public StateException(String s) {
			super(s);
		}
	}

	private final PassivateManager passivateManager;

	/**
	 * Volatile so the unlocked is*() readers see transitions; run, stop and completeStopping write
	 * it only while holding mLock.
	 */
	private volatile State mState = State.STATE_STOPPED;
	private final Object mLock = new Object();
	/**
	 * Number of acquire() calls not yet matched by release(), guarded by mLock; passivation and
	 * the final stop step wait for it to reach zero.
	 */
	private int mAcquireCount = 0;
	/**
	 * Set when passivation is wanted while the engine is in use; the last release() then performs
	 * it.
	 */
	private boolean needsPassivation = false;
	private boolean mDisableBackgroundUpdaterOnInit = false;
	private final String name;
	private RepositoryConfig cfg;
	private RepositoryEngine engine;
	private IndexingContext indexingContext;
	/**
	 * Passed to the starting and started events so listeners can tell the first start; cleared
	 * after the first successful start.
	 */
	private boolean neverStarted = true;


	/**
	 * FIFO of pending requests; its monitor also guards the processingRequests claim.
	 */
	private final List<PingRequest> queuedRequests = new ArrayList();

	/**
	 * True while exactly one drain loop owns the queue; volatile so the check in
	 * processPingRequests sees it cleared.
	 */
	private volatile boolean processingRequests = false;

	/**
	 * Cached last-modification date of the repository. Useful for cache invalidation.
	 */
	private long lastModified = AppConfig.START_TIME;
	/**
	 * Refreshes of lastModified are at most this far apart; an expiry time of 0 forces a refresh
	 * on the first call while running.
	 */
	private static final long LAST_MODIFIED_CACHE_PERIOD_MS = 5 * 1000;
	private long lastModifiedExpiryTime = 0;
	/**
	 * Separate from mLock; taken and dropped only through accessRepository and releaseRepository.
	 */
	private final ReentrantLock repositoryWriteAccess = new ReentrantLock();

	/**
	 * The handle starts STOPPED with no engine, so acquire() fails until run() succeeds.
	 */
	public RepositoryHandle(String name, RepositoryConfig cfg, IndexingContext indexingContext, PassivateManager passivateManager) {
		this.name = name;
		this.cfg = cfg;
		this.indexingContext = indexingContext;
		this.passivateManager = passivateManager;
	}

	/**
	 * Returns quietly instead of throwing when not running, so scheduled and cascaded requests are
	 * dropped without error.
	 */
	public void queuePingRequest(PingRequest req) throws StateException {
		if (!isRunning()) {
			Logs.APP_LOG.debug("Ignoring ping request " + req.getDescription() + " as repository " + this.getName() + " is not running");
			return;
		}
		// The merge, the append and the claim all happen under one lock, so a request can't be
		// added after a loop has decided the queue is empty.
		synchronized (queuedRequests) {
			for (PingRequest r : queuedRequests) {
				// The first queued request that accepts req absorbs it, and req itself is never
				// queued.
				if (r.canCombine(req)) {
					r.combine(req);
					return;
				}
			}
			queuedRequests.add(req);

			// A drain loop is already active and will take the new entry, because the flag is
			// cleared only under this lock when the queue is empty.
			if (processingRequests)
				return;

			processingRequests = true; // claim processing
			// acquireEngine registers its release with this pushed Disposer, which is popped in
			// finally; the engine is needed here only to choose the executor pool.
			Disposer.pushThreadInstance();
			try {

				RepositoryEngine rep = acquireEngine();
				boolean useInitialPool = rep.wantInitialSlurp();
				PingManager.getExecutor(useInitialPool).execute(new Runnable() {
					public void run() {
						processPingRequests();
					}
				});


			} catch (StateException e) {
				// Dropping the claim lets a later call start a loop; the request added above stays
				// queued for it.
				processingRequests = false;
			} catch (RejectedExecutionException re) {
				Logs.APP_LOG.error("Ping Request Queue processing was rejected");
				processingRequests = false;
			} finally {
				Disposer.popThreadInstance();
			}
		}
	}

	/**
	 * Single request reused for every poll; the Runnable given to it computes when the next
	 * incremental scan is queued.
	 */
	private final IncrementalPingRequest incrementalRequest = new IncrementalPingRequest(this,
	        new Runnable() {
		        public void run() {

                    long pollPeriod = getEffectivePollPeriod();
                    // A period of 0 or less means the engine is not running, the background
                    // updater is disabled, or the engine reports no polling, so nothing is
                    // scheduled and the cycle ends.
                    if (pollPeriod > 0)
                    {
                        getStatus().setPollingDisabled(false);
			                    long lastStart = incrementalRequest.getLastStartTime();
			                    // With no recorded start time, the next scan waits a full period.
			                    if (lastStart <=0)
			                    {
                                    scheduleIncrementalIndexing(pollPeriod);
			                    }
			                    else
			                    {
                                    // Example: lastStart 10,000, period 60,000, now 50,000 gives
                                    // delay 20,000; at now 80,000 the delay would be -10,000 and
                                    // is clamped to 0, so the scan runs at once.
                                    long nextRun=lastStart+pollPeriod;
				                    long delay= nextRun-System.currentTimeMillis();
				                    if (delay<0)
					                    delay=0;
                                    scheduleIncrementalIndexing(delay);
			                    }
                    }
                    else
                    {
						getStatus().setPollingDisabled(true);
                    }
		        }
	        });


    /**
     * Static and shared by every handle, so all scheduled scans run one after another on this
     * single daemon thread, which does not keep the JVM alive.
     */
    private static final Timer REPOSITORY_SCAN_TIMER
            = new Timer("PingerTimer", true);



	/**
	 * when is a delay in milliseconds, not an absolute time; cancelling the previous task means
	 * repeated calls replace a pending scan rather than adding another.
	 */
	public void scheduleIncrementalIndexing(long when) {
		if (incrementalTimerTask != null) {
			incrementalTimerTask.cancel();
		}
		incrementalRequest.resetLastStartTime();
		incrementalTimerTask = new TimerTask() {
			public void run() {

				try {
					// Runs on the timer thread and only hands the request to the queue; the scan
					// itself runs on a PingManager executor.
					queuePingRequest(incrementalRequest);
				} catch (StateException e) {
					Logs.APP_LOG.debug("Unable to run scheduled ping request as repository " + getName() + " is no longer running", e);
				}
			}
		};
		REPOSITORY_SCAN_TIMER.schedule(incrementalTimerTask, when);
	}

	/**
	 * Runs on an executor thread; ends when getNextPingRequest returns null, which also gives up
	 * the processing claim.
	 */
	private void processPingRequests() {
		while (true) {
			PingRequest request = getNextPingRequest();

			if (request == null)
				break;

			if (processingRequests) {
				request.process();
			} else {
				throw new IllegalStateException("Indexing cannot be performed without locking repository handle");
			}
		}
	}

	/**
	 * Clearing the flag under the queue lock only when the queue is empty means a concurrent
	 * enqueue either lands before, and is returned here, or after, and starts a new loop.
	 */
	private PingRequest getNextPingRequest() {
		synchronized (queuedRequests) {
			if (queuedRequests.isEmpty()) {
				processingRequests = false; // relinquish processing rights

				// if a cross-repository reindex is still in progress, queue it again
				if (CrossRepositoryRescanRequest.isRepositoryBeingReindexed(name)) {
					try {
						// Re-entrant on the queuedRequests monitor: processingRequests is already
						// false, so queuePingRequest starts a fresh drain loop for the re-queued
						// rescan.
						requestCrossRepositoryRescan(false);
					} catch (StateException e) {
						// ignore
					}
				}

				return null;
			} else {
				// Oldest first, so requests run in arrival order except where they were combined.
				return queuedRequests.remove(0);
			}
		}
	}

	public String getName() {
		return name;
	}


	public boolean isDisableBackgroundUpdaterOnInit() {
		return mDisableBackgroundUpdaterOnInit;
	}

	public void setDisableBackgroundUpdaterOnInit(boolean disableBackgroundUpdaterOnInit) {
		this.mDisableBackgroundUpdaterOnInit = disableBackgroundUpdaterOnInit;
	}

	/**
	 * Unlocked reads of the volatile state; the answer may change right after it is returned.
	 */
	public boolean isRunning() {
		return mState == State.STATE_RUNNING;
	}

	public boolean isStopped() {
		return mState == State.STATE_STOPPED;
	}

	public boolean isStopping() {
		return mState == State.STATE_STOPPING;
	}

	public boolean isStarting() {  return mState == State.STATE_STARTING; }

	public String getStateDescription() {
		final String desc;
		switch (mState) {
			case STATE_RUNNING:
				desc = "Running";
				break;
			case STATE_STOPPING:
				desc = "Stopping";
				break;
			case STATE_STOPPED:
				desc = "Stopped";
				break;
			case STATE_STARTING:
				desc = "Starting";
				break;
			default:
				desc = "UNKNOWN";
		}
		return desc;
	}

	/**
	 * If the repository is in an 'active' state (ie. running and the engine has no error),
	 * then some detail is given about what the engine is doing.
	 *
	 * @return a short, UI-displayable string describing what the repository is doing.
	 */
	public String getDetailedStateDescription() {
		// Returns null for a running repository that has no error, has finished initial Crucible
		// indexing and is not counting lines, so callers must handle null.
		switch (mState) {
			case STATE_RUNNING:
				if (getStatus().getEngineHasError()) {
					return "Error";
				} else {
					// if initial crucible / linecount indexing is done, then the repository shouldn't be 'scanning'
					if (getStatus().isInitialCrucibleIndexingComplete() && !getStatus().isLocSlurpInProgress()) {
						return null;
					} else {
						return "Scanning";
					}
				}
			case STATE_STOPPING:
				return "Stopping";
			case STATE_STOPPED:
				return "Stopped";
			case STATE_STARTING:
				return "Starting";
		}
		return "UNKNOWN";
	}

	/**
	 * Polls every 500 ms. With maxWaitMsec 1200 the state is checked at about 0, 500 and 1000 ms,
	 * and false is returned at about 1500 ms; an interrupt also returns false.
	 */
	public boolean tryStop(long maxWaitMsec) {
		this.stop();
		long end = System.currentTimeMillis() + maxWaitMsec;
		while (true) {
			if (isStopped()) {
				return true;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return false;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}

		}
	}

	/**
	 * Idempotent for STOPPED and STOPPING. completeStopping closes the engine now only if nothing
	 * holds it; otherwise the last release() finishes the stop.
	 */
	public void stop() {

		synchronized (mLock) {
			if (isStopped() || isStopping()) {
				return;
			}
			mState = State.STATE_STOPPING;
			indexingContext.getEventPublisher().publish(new RepositoryStoppingEventImpl(getName()));
			getStatus().setStopRequested(true);
			engine.requestStop();
			Logs.APP_LOG.info("STOP requested on " + name);
			completeStopping();
		}
	}

	public boolean run(RepositoryConfig repTask) throws StateException, ConfigException, DbException, IOException {
		cfg = repTask;
		RepositoryEngine newengine;
		UpgradeManager upgradeManager = (UpgradeManager) SpringContext.getComponent("upgradeManager");
		synchronized (mLock) {
			if (mState != State.STATE_STOPPED) {
				throw new StateException("Repository [" + getName() + "] is not stopped");
			}
			// Defaults to STOPPED, so any exception inside the try leaves the handle stopped and
			// the finally block publishes a stopped event.
			State endState = State.STATE_STOPPED;
			try {
				mState = State.STATE_STARTING;
				indexingContext.getEventPublisher().publish(new RepositoryStartingEventImpl(getName(), neverStarted));

				// Clears any claim left by a previous run so that the first request queued after
				// start can begin a drain loop.
				processingRequests = false;

				getStatus().reset();
				if (!cfg.isEnabled()) {
					throw new ConfigException("Repository [" + getName() + "] is not enabled");
				}

				newengine = cfg.createRepositoryEngine(upgradeManager, indexingContext);
				// Registers the handle with passivateManager, which supplies the cache size before
				// the engine starts.
				this.desiredInfDbCacheSize = passivateManager.repositoryBecameRunnable(this);
				newengine.setDesiredInfDbCacheSize(desiredInfDbCacheSize);
				newengine.start(new DbStateChangeCallback() {
					public void onOpen(long cacheSize) {
						currentDbCacheSize = cacheSize;
						Logs.APP_LOG.debug("DB open on " + name);
						passivateManager.updateOnDbOpen(RepositoryHandle.this, cacheSize);
					}

					public void onClose(long cacheSize) {
						currentDbCacheSize = 0;
						Logs.APP_LOG.debug("DB close on " + name);
						passivateManager.updateOnDbClose(RepositoryHandle.this, cacheSize);
					}
				});
				// The engine has already started, so it is asked to stop; engine is not assigned
				// and the exception leaves the state STOPPED.
				if (indexingContext.isCrucibleOnly() && !cfg.isSupportsCrucibleOnly()) {
					newengine.requestStop();
					Logs.APP_LOG.warn("Only Crucible license available, not starting repository " + name + ". " +
					        "Its current configuration does not support operation without a FishEye license");
					throw new StateException("Repository configuration requires a FishEye license");
				}

				needsPassivation = false;
				engine = newengine;

				endState = State.STATE_RUNNING;
			} finally {
				mState = endState;

				if (mState == State.STATE_RUNNING) {
					indexingContext.getEventPublisher().publish(new RepositoryStartedEventImpl(getName(), neverStarted));
					neverStarted = false;
				} else {
					indexingContext.getEventPublisher().publish(new RepositoryStoppedEventImpl(getName()));
				}

			}
			// Reached only after a successful start, since every failure leaves the try by
			// exception.
			requestCrossRepositoryRescan(false);
            long pollPeriod = getEffectivePollPeriod();
            if (pollPeriod > 0) {
                // run the first incremental scan shortly after starting
                scheduleIncrementalIndexing(INITIAL_PING_DELAY);
                getStatus().setPollingDisabled(false);
            }
            else
            {
                getStatus().setPollingDisabled(true);
            }

            // Every failure path throws, so a normal return means the repository was started.
            return mState == State.STATE_RUNNING;
		}

	}

	public long getCurrentDbCacheSize() {
		return currentDbCacheSize;
	}

	/**
	 * Returns 0 when not running or when the background updater is disabled. It calls acquire and
	 * release directly, so no Disposer is needed.
	 */
	public long getEffectivePollPeriod() {
		long pollPeriod = 0;
        RepositoryEngine eng = null;
        try {
            eng = acquire();
            if (!isDisableBackgroundUpdaterOnInit())
                pollPeriod = eng.getEffectivePollPeriod();
        } catch (StateException e) {
            // engine isn't running
        } finally {
            if (eng != null)
                release();
        }
        return pollPeriod;
    }

	/**
	 * Grab the underlying engine. It is usually going to be there.  If it is not, an exception is thrown.
	 *
	 * @return the safely acquired engine (if no exception)
	 * @throws StateException thrown if the engine cannot be acquired, its not even running
	 */
	public RepositoryEngine acquireEngine() throws StateException {
		// Early check outside the lock; acquire() checks again once it holds mLock.
		validateRepositoryRunning();

		// the engine is released when the thread's disposer is disposed
		synchronized (mLock) { // to allow reentrancy with disposable
			Disposer disposer = Disposer.threadInstance();
			RepositoryEngine eng = acquire();
			// Each call adds one Disposable, so the count drops once per acquireEngine call when
			// that disposer is disposed.
			disposer.add(new Disposable() {
				public void dispose() {
					release();
				}
			});
			return eng;
		}
	}

	/**
	 * Use this to perform non-streaming operations using an engine.
	 * <p/>
	 * The engine is guaranteed to be available for the duration of the callback.
	 *
	 * @param callback the callback to invoke with the engine to use
	 * @return the return value from the callback
	 * @throws StateException thrown if the engine cannot be acquired, its not even running
	 */
	public <T> T withEngine(Function<RepositoryEngine, T> callback) throws StateException {
		// Scopes the engine to the callback: the release registered by acquireEngine belongs to
		// this pushed Disposer.
		Disposer.pushThreadInstance();
		try {
			return callback.apply(acquireEngine());
		} finally {
			Disposer.popThreadInstance();
		}
	}

	/**
	 * The first check fails fast; the second, under mLock, is needed because the state can change
	 * while waiting for the lock; ts1 measures that wait.
	 */
	private RepositoryEngine acquire() throws StateException {
		validateRepositoryRunning();


		long ts1 = System.currentTimeMillis();
		RepositoryEngine engine;
		synchronized (mLock) {
			validateRepositoryRunning();
			mAcquireCount++;
			if (Logs.APP_LOG.isDebugEnabled())
				Logs.APP_LOG.debug("acquire engine on " + getName() + ", count=" + mAcquireCount
						+ ", waited " + (System.currentTimeMillis() - ts1) + " ms to acquire.");
			// Reports the use and whether the engine's database is open so passivateManager can
			// track activity.
			passivateManager.updateOnAcquire(this, this.engine.getInternalRevisionCache().getInfDb().isOpen());
			engine = this.engine;
		}
		return engine;
	}

	private void validateRepositoryRunning() throws StateException {
		if (mState != State.STATE_RUNNING) {
			throw new StateException("Repository is not running");
		}
	}

	/**
	 * Only allowed when stopped; holding mLock keeps run() from starting the repository while its
	 * cache is deleted.
	 */
	public void deleteIndex() throws StateException {
		synchronized (mLock) {
			if (mState != State.STATE_STOPPED) {
				throw new StateException("Repository is not stopped");
			}
			cfg.deleteCache();

			indexingContext.getEventPublisher().publish(new RepositoryCacheDeletedEventImpl(getName()));
		}
	}

	public RepositoryConfig getCfg() {
		return cfg;
	}

	public RepositoryStatus getStatus() {
		return cfg.getStatus();
	}

	public boolean isIndexBehindSchedule() throws StateException {
		if (!isRunning()) {
			return false;
		} else {
			// The repository can stop between the isRunning check and acquiring the engine, so
			// StateException can still be thrown.
			return withEngine(new Function<RepositoryEngine, Boolean>() {
				public Boolean apply(RepositoryEngine from) {
					return from.isIndexBehindSchedule();
				}
			});
		}
	}

	/**
	 * There are two triggers: the manager asks for passivation, or its cache-size target differs
	 * from the engine's, in which case the new size is set first.
	 */
	void checkForPassivation() {
		synchronized (mLock) {
			if (!isRunning()) return;

			if (!needsPassivation) {
				if (passivateManager.needsPassivation(this)) {
					Logs.APP_LOG.debug("request passivate (from passivate manager) on " + getName());
					needsPassivation = true;
				} else {
					long desiredSize = passivateManager.getCacheSize();
					if (desiredSize != engine.getDesiredInfDbCacheSize()) {
						Logs.APP_LOG.debug("request passivate (cache resize) on " + getName());
						engine.setDesiredInfDbCacheSize(desiredSize);
						desiredInfDbCacheSize = desiredSize;
						needsPassivation = true;
					}
				}
			}

			// if the engine is in use, passivation happens on the last release
			if (needsPassivation && mAcquireCount == 0) {
				Logs.APP_LOG.debug("soft passivate (immediate) on " + getName());
				engine.passivate();
				needsPassivation = false;
			}
		}
	}

	/**
	 * The count never goes below 0. At zero, pending passivation runs and passivateManager learns
	 * whether the DB is closed; completeStopping then lets the last release finish a stop.
	 */
	private void release() {
		long ts1 = System.currentTimeMillis();
		synchronized (mLock) {
			if (mAcquireCount > 0)
				mAcquireCount--;
			if (Logs.APP_LOG.isDebugEnabled())
				Logs.APP_LOG.debug("release engine on " + getName() + ", count=" + mAcquireCount
						+ " waited " + (System.currentTimeMillis() - ts1) + " ms to release");
			if (mAcquireCount == 0) {
				if (needsPassivation) {
					if (Logs.APP_LOG.isDebugEnabled())
						Logs.APP_LOG.debug("soft passivate (on release) on " + getName());
					engine.passivate();
					needsPassivation = false;
				}
				InfinityDbHandle infDb = engine.getInternalRevisionCache().getInfDb();
				passivateManager.updateOnRelease(this, !infDb.isOpen());
			}
			completeStopping();
		}
	}

	/**
	 * Final step of a stop. The state becomes STOPPED and engine null in finally, even when
	 * forceClose throws.
	 */
	private void completeStopping() {
		synchronized (mLock) {
			if (mAcquireCount == 0 && mState == State.STATE_STOPPING) {
				try {
					if (engine != null) {
						Logs.APP_LOG.debug("STOPPING " + name);
						engine.forceClose();
					}
				} catch (Throwable t2) {
						Logs.APP_LOG.warn("problem stopping repository " + name, t2);
				} finally {
					mState = State.STATE_STOPPED;
					passivateManager.repositoryNoLongerRunnable(RepositoryHandle.this);
					indexingContext.getEventPublisher().publish(new RepositoryStoppedEventImpl(getName()));
					engine = null;
				}
			}
		}
	}

	// requests/operations related to the engine.

	public void requestCrucibleIncrementalScan() throws StateException {
		queuePingRequest(new CrucibleIncrementalRequest(this));
	}

	public void requestCrucibleReindex() throws StateException {
		requestCrucibleReindex(false);
	}

	/**
	 * With wait true, blocks in cb.await() on the callback handed to the request.
	 */
	public void requestCrucibleReindex(boolean wait) throws StateException {
		if (wait) {
			SynchronousCallback cb = new SynchronousCallback();
			queuePingRequest(new CrucibleReindexRequest(this, cb));
			cb.await();
		} else {
			queuePingRequest(new CrucibleReindexRequest(this, null));
		}
	}

	public void requestLinecountReindex() throws StateException {
		queuePingRequest(new LinecountReindexRequest(this));
	}

	public void requestCrossRepositoryRescan(boolean force) throws StateException {
		queuePingRequest(new CrossRepositoryRescanRequest(this, force));
	}

	public void requestChangesetCommentReindex() throws StateException {
		queuePingRequest(new ChangesetCommentReindexRequest(this));
	}

	public void rescan(String fromRev, String toRev) throws StateException {
		queuePingRequest(new RescanRequest(this, fromRev, toRev));
	}


	/**
	 * Same blocking rule as requestCrucibleReindex: only wait true passes a SynchronousCallback
	 * and awaits it.
	 */
	public void oneOffScan(boolean wait) throws StateException {
		if (wait) {
			SynchronousCallback cb = new SynchronousCallback();
			queuePingRequest(new OneOffPingRequest(this, cb));
			cb.await();
		} else {
			queuePingRequest(new OneOffPingRequest(this, null));
		}
	}

	/**
	 * @return last-modified date for the repository; if it cannot be calculated, the last known value
	 */
	public long getLastModified() {
		// Refreshes at most once every 5 s while running; for example, a refresh at 100,000 ms
		// blocks the next until after 105,000. The expiry is set before the fetch, so a
		// DbException also delays retries.
		if (mState == State.STATE_RUNNING && lastModifiedExpiryTime < System.currentTimeMillis()) {
			try {
				RepositoryEngine repo = acquire();
				try {
					lastModifiedExpiryTime = System.currentTimeMillis() + LAST_MODIFIED_CACHE_PERIOD_MS;
					// Math.max keeps the value from moving backwards.
					lastModified = Math.max(lastModified, repo.getRevisionCache().getLastModifiedDate());
				} finally {
					release();
				}
			} catch (StateException se) {
				// not running; keep the last known value
			} catch (DbException de) {
				Logs.APP_LOG.error("Error calculating last modified date from revision cache for repository " + name, de);
			}
		}
		return lastModified;
	}

	public String toString() {
		return getName();
	}

	public boolean isPipelined() {
		// True only for SVN repositories.
		return getCfg().getRepositoryType().equals(ScmType.SVN);
	}

	public boolean isChangesetIdNumeric() {
		ScmType scmType = getCfg().getRepositoryType();
		return scmType.isChangesetIdNumeric();
	}

	public boolean accessRepository(long timeoutMsec) throws DbException {
		try {
			// ReentrantLock, so the same thread can acquire it again and needs one
			// releaseRepository per successful call.
			return repositoryWriteAccess.tryLock(timeoutMsec, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Logs.APP_LOG.warn("Unable to acquire repository access ", e);
			return false;
		}
	}

	public void releaseRepository() {
		// Unlocks once, and only when the calling thread holds the lock; calls from other threads
		// do nothing.
		if (repositoryWriteAccess.isHeldByCurrentThread()) {
			repositoryWriteAccess.unlock();
		}
	}
}
