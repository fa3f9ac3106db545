package com.atlassian.fisheye.pipeline;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.event.RepositoryCacheDeletedEvent;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fisheye.event.RepositoryScanningPausedEvent;
import com.atlassian.fisheye.event.RepositoryScanningResumedEvent;
import com.atlassian.fisheye.event.RepositoryStartedEvent;
import com.atlassian.fisheye.event.RepositoryStartingEvent;
import com.atlassian.fisheye.event.RepositoryStoppingEvent;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.ChangeSetService;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.NamedExecution;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.evbevex.fisheye.logging.Logs.APP_LOG;
import static com.google.common.collect.Lists.newArrayList;

/**
 * Changeset indexing pipeline.  Phases will generally process indexing states with the same name, but this is not a
 * necessity.
 */
@Component
public class DefaultChangeSetPipeline implements ChangeSetPipeline
{
    /**
     * Runnable that watches a queue for changesetentries.<p> When an entry becomes available it is passed to the
     * <code>PhaseProcessor</code> and, depending on the outcome, released to the queue of the next phase or back
     * to the queue of the same phase.
     */
    class PhaseProcessorRunnable implements Runnable
    {
        private final String name;
        private final PipelinePhase phase;
        private final PhaseProcessor processor;

        PhaseProcessorRunnable(String name, PipelinePhase phase, PhaseProcessor processor)
        {
            this.name = name;
            this.phase = phase;
            this.processor = processor;
        }

        /** Handles shutdowns gracefully.  In particular, will abandon a <code>take()</code> if shutting down. */
        public void run()
        {
            try
            {
                // wait until the pipeline tells us to start work.
                lifecycle.awaitStart();

                while (!lifecycle.isShutdown())
                {
                    // Read into a local because shutdown() sets the field to null. The later take
                    // and release then use one queue object even if shutdown happens in between.
                    ChangeSetPhaseQueues localQueues = queues;

                    // the queues are cleared on shutdown, so recheck before trying to take() from them.
                    if (localQueues == null)
                    {
                        continue;
                    }

                    lifecycle.blockIfPaused();

                    final ChangeSetEntry entry = localQueues.take(name, phase);

                    if (entry == null)
                    {
                        continue;   // could happen if entry has gone when we get here, e.g. removal due to repo delete
                    }

                    // Attempt to process the entry, but treat any runtime exceptions as process failures.
                    final AtomicBoolean processed = new AtomicBoolean(false);

                    try
                    {
                        new NamedExecution(entry.getRepository() + "[" + entry.getId() + "]").run(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    processed.set(processor.processChangesetEntry(entry));
                                }
                                catch (InterruptedException e)
                                {
                                    // Wrapped so the interrupt can leave Runnable.run(). It is
                                    // caught below and ends this worker without releasing the
                                    // entry.
                                    throw new RuntimeWrappedException(e);
                                }
                                catch (Exception e)
                                {
                                    APP_LOG.debug("Exception processing " + entry, e);
                                    // Any other failure counts as unprocessed, so the entry goes
                                    // back onto the same phase and will be taken again.
                                    processed.set(false);
                                }
                            }
                        });
                    }
                    catch (RuntimeWrappedException e)
                    {
                        // propagate the interrupted exception and kill the thread
                        return;
                    }

                    // Once shutdown has begun, no release is sent to the queues that are being
                    // shut down.
                    if (!lifecycle.isShutdown())
                    {
                         if (processed.get())
                         {
                             PipelinePhase nextPhase = phase.next();

                             // On success the entry moves on to phase.next(), which may be DONE.
                             localQueues.updateAndRelease(name, entry, phase, nextPhase);
                         }
                         else
                         {
                             // reinsert at same level
                             localQueues.updateAndRelease(name, entry, phase, phase);
                         }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt in awaitStart, blockIfPaused or take, for example from
                // shutdownNow(), ends this worker quietly.
                ;   // dont_care
            }
        }
    }

    class PhaseProcessingPool
    {
        private final PipelinePhase phase;
        private final PhaseProcessor processor;
        private final int workers;
        private ExecutorService workerPool;

        PhaseProcessingPool(PipelinePhase phase, PhaseProcessor processor, int workers)
        {
            this.phase = phase;
            this.processor = processor;
            this.workers = workers;
        }

        public void start()
        {
            workerPool = getFixedThreadPoolForPhase(workers, phase);

            for (int i = 0; i < workers; i++)
            {
                // Each worker is named from its phase and a 1-based index, e.g. "METADATA-1"; the
                // name is passed to take and updateAndRelease.
                workerPool.execute(new PhaseProcessorRunnable(phase.name() + "-" + (i + 1), phase, processor));
            }
        }

        public void shutdown()
        {
            // Interrupts the workers; they must already see lifecycle.isShutdown() for the loop to
            // stop rather than retry.
            workerPool.shutdownNow();
        }
    }

    private static ExecutorService getFixedThreadPoolForPhase(int workers, PipelinePhase phase)
    {
        return Executors.newFixedThreadPool(workers, new ConfigurableThreadFactory(phase.name() + "-", false));
    }

    /** Encapsulates the sync state of the pool */
    class LifecycleControl
    {
        /**
         * Volatile fields read by worker threads with no lock; pause() and resume() synchronize on
         * this object, but the workers do not.
         */
        volatile boolean shutdown;
        volatile boolean started;
        volatile boolean paused;
        CountDownLatch startLatch = new CountDownLatch(1);
        CountDownLatch shutdownLatch = new CountDownLatch(1);
        Semaphore pauser;

        public void start()
        {
            // Sized from the sum of all registered workers, so every registerPhaseProcessor call
            // must come before startup. For example, 2 METADATA workers plus 3 INDEXING workers
            // give 5 permits.
            pauser = new Semaphore(totalWorkers);
            startLatch.countDown();
            started = true;
            paused = false;
        }

        public void shutdown()
        {
            // Runs start() if needed so that workers still blocked in awaitStart() are released
            // and see the shutdown flag, and so the pauser exists.
            if (!isStarted())
            {
                start();
            }

            shutdownLatch.countDown();
            shutdown = true;
            started = false;
            paused = false;
        }

        public void awaitStart() throws InterruptedException
        {
            startLatch.await();
        }

        public void awaitShutdown() throws InterruptedException
        {
            shutdownLatch.await();
        }

        public boolean isStarted()
        {
            return started;
        }

        public boolean isPaused()
        {
            return paused;
        }
        public boolean isShutdown()
        {
            return shutdown;
        }

        public void blockIfPaused() throws InterruptedException
        {
            // Takes one permit and hands it straight back. The call only blocks while pause()
            // holds all permits, so a running worker finishes its current entry and then waits
            // here.
            pauser.acquire();
            pauser.release();
        }

        public void pause()
        {
            if (!paused)
            {
                try
                {
                    // Blocks until no worker is holding its brief permit, then holds all of them.
                    // If interrupted, paused stays false and nothing is held.
                    pauser.acquire(totalWorkers);
                    paused = true;
                }
                catch (InterruptedException e)
                {
                    // don't care
                }
            }
        }

        public void resume()
        {
            if (paused)
            {
                pauser.release(totalWorkers);
                paused = false;
            }
        }
    }

    private int totalWorkers;    // a worker = a runnable that processes single changesets in an infinite loop
    private final LifecycleControl lifecycle = new LifecycleControl();
    private final EnumMap<PipelinePhase, PhaseProcessingPool> phaseProcessingPools = new EnumMap<PipelinePhase, PhaseProcessingPool>(PipelinePhase.class);
    private volatile ChangeSetPhaseQueues queues;
    private RepositoryManager repositoryManager;

    /**
     * INDEXED has no entry, so changesets that are fully indexed are never put back on a queue
     * during reconstruction.
     */
    private static final EnumMap<ChangeSetIndexingState, PipelinePhase> INDEXING_STATE_TO_PIPELINE_PHASE = new EnumMap<ChangeSetIndexingState, PipelinePhase>(ChangeSetIndexingState.class)
        {
            {
                put(ChangeSetIndexingState.INFILLED, PipelinePhase.METADATA);
                put(ChangeSetIndexingState.METADATA_INDEXED, PipelinePhase.INDEXING);
               // no entry for INDEXED
            }
        };
    
    // record of reconstructed queues to avoid expensive re-reconstruction
    private final ConcurrentMap<String, Long> reconstructedRepos = new ConcurrentHashMap<String, Long>();
    private final EventPublisher eventPublisher;

    @Autowired
    public DefaultChangeSetPipeline(final EventPublisher eventPublisher) throws DbException
    {
        // Uses the default partitioned queues, stored under the "pipeline" subdirectory of the
        // cache dir.
        this(new PartitionedChangeSetPhaseQueues(new File(AppConfig.getCacheDir(), "pipeline"), FishEyeSysProps.PIPELINE_FAIRNESS),
                eventPublisher);
    }

    /** Allows setting a custom implementation, which might be useful for advanced tuning or testing. */
    public DefaultChangeSetPipeline(ChangeSetPhaseQueues queues, EventPublisher eventPublisher) throws DbException
    {
        this.queues = queues;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Registers event listeners.
     */
    @PostConstruct
    public void init()
    {
        eventPublisher.register(this);
    }

    /**
     * Clean up resources (specifically, event listener stack).
     */
    @PreDestroy
    public void release()
    {
        eventPublisher.unregister(this);
    }
    
    public void registerPhaseProcessor(PipelinePhase phase, PhaseProcessor processor, int workers)
    {
        guardAlreadyStarted();

        if (phaseProcessingPools.get(phase) != null)
        {
            throw new IllegalArgumentException("There is already a phase processor defined for phase " + phase.name());
        }

        if (workers < 1)
        {
            throw new IllegalArgumentException("Need at least one worker for phase " + phase.name());
        }

        if (phase == PipelinePhase.DONE)
        {
            throw new IllegalArgumentException("No PhaseProcessors are allowed for the DONE phase");
        }

        final PhaseProcessingPool phasePool = new PhaseProcessingPool(phase, processor, workers);

        phaseProcessingPools.put(phase, phasePool);
        // Kept as a running total because LifecycleControl sizes its pause semaphore from it at
        // start.
        totalWorkers += workers;
    }

    private void startPhasePools()
    {
        for (PhaseProcessingPool phasePool : phaseProcessingPools.values())
        {
            phasePool.start();
        }
    }

    private void stopPhasePools()
    {
        for (PhaseProcessingPool phasePool : phaseProcessingPools.values())
        {
            phasePool.shutdown();
        }
    }

    /**
     * Start the pipeline.
     * <i>If the pipeline is already running, an exception will be thrown.</i>
     */
    public void startup(RepositoryManager repositoryManager)
    {
        guardAlreadyStarted();
        guardPhaseProcessorsConfigured();

        this.repositoryManager = repositoryManager;

        // Every repo must be reconstructed again after a start, so earlier records are dropped.
        reconstructedRepos.clear();
        startPhasePools();
        // Called after the pools are started. Their workers wait in awaitStart() until this
        // releases the latch.
        lifecycle.start();
    }

    /**
     * Shutdown the pipeline.<br>
     * After this method is called, the pipeline cannot be restarted.<br>
     * <i>If the pipeline is not running, an exception will be thrown.</i>
     */
    public void shutdown()
    {
        guardNotStarted();

        // Sets the shutdown flag before the pools are interrupted, so that woken workers leave
        // their loop instead of taking again.
        lifecycle.shutdown();
        stopPhasePools();
        reconstructedRepos.clear();
        queues.shutdown();
        // Later calls that use queues, such as getQueueDepths or dumpPipelineState, have no queue
        // to work on after this.
        queues = null;
    }

    /**
     * On repository starting, unpark all of this repo's entries.
     *
     * @param event Event
     */
    @EventListener
    public void onRepositoryStarting(RepositoryStartingEvent event)
    {
        // The isStarted check also keeps isPipelined from running before startup has set
        // repositoryManager.
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            queues.unparkEntries(event.getRepositoryName());
        }
    }

    /**
     * Pipeline on repository start.<br>
     * When a pipelined repository starts for the first time, there may be changesets in the database, but
     * they may not be on any of the queues.
     * <p/>
     * So if a repository is pipelined, and this is a first start or its queue has not been reconstructed yet,
     * reconstruct the queues directly off the db.
     *
     * @param event The repository started event
     */
    @EventListener
    public void onRepositoryStarted(RepositoryStartedEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            // An initial start always rebuilds, even if the repo is already recorded. Otherwise a
            // repo is rebuilt only once per pipeline start, until a cache delete or repo delete
            // clears its record.
            if (event.isInitialStart() || !isQueueReconstructed(event.getRepositoryName()))
            {
                reconstructQueue(event.getRepositoryName());
            }
        }
    }

    /**
     * On repository stopping, mark all of this repo's entries as "parked"
     * @param event Event
     */
    @EventListener
    public void onRepositoryStopping(RepositoryStoppingEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            queues.parkEntries(event.getRepositoryName());
        }
    }

    /**
     * On scanning paused event, mark all of this repo's entries as "parked"
     * @param event Event
     */
    @EventListener
    public void onRepositoryScanningPaused(RepositoryScanningPausedEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            queues.parkEntries(event.getRepositoryName());
        }
    }

    /**
     * On scanning resumed event, unpark all of this repo's entries
     * @param event Event
     */
    @EventListener
    public void onRepositoryScanningResumed(RepositoryScanningResumedEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            queues.unparkEntries(event.getRepositoryName());
        }
    }

    /**
     * Respond to repository cache deletion.
     * @param event Event
     */
    @EventListener
    public void onRepositoryCacheDeleted(RepositoryCacheDeletedEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            // don't use repository delete event, just clear entries since it may be about to be rescanned
            queues.removeEntries(event.getRepositoryName(), false);
            // The record is cleared so the next start of this repo rebuilds its queue from the
            // database.
            removeQueueReconstructedRecord(event.getRepositoryName());
        }
    }

    /**
     * Respond to repository deletion.
     * @param event Event
     */
    @EventListener
    public void onRepositoryDeleted(RepositoryDeletedEvent event)
    {
        if (lifecycle.isStarted() && isPipelined(event.getRepositoryName()))
        {
            // remove all of this repo's entries
            queues.removeEntries(event.getRepositoryName(), true);
            removeQueueReconstructedRecord(event.getRepositoryName());
        }
    }

    @Override
    public void put(ChangeSetEntry entry)
    {
        // Entries offered before startup or after shutdown are dropped without notice.
        if (lifecycle.isStarted())
        {
            queues.put(entry, PipelinePhase.first());
        }
    }

    /** Returns queue depth snapshots for all pipeline phases. */
    public Map<PipelinePhase, AtomicInteger> getQueueDepths()
    {
        return queues.getQueueDepths();
    }

    public boolean isStarted()
    {
        return lifecycle.isStarted();
    }

    public boolean isPaused()
    {
        return lifecycle.isPaused();
    }

    public void pause()
    {
        // Locks on lifecycle so that pause and resume cannot overlap. pause() may block here until
        // every worker reaches blockIfPaused.
        synchronized(lifecycle)
        {
            if (lifecycle.isStarted())
            {
                lifecycle.pause();
            }
        }
    }

    public void resume()
    {
        synchronized(lifecycle)
        {
            if (lifecycle.isStarted())
            {
                lifecycle.resume();
            }
        }
    }

    public void dumpPipelineState()
    {
        queues.dumpDbState("");
    }

    private boolean isPipelined(String repo)
    {
        final RepositoryHandle handle = repositoryManager.getRepository(repo);
        return (handle != null && handle.isPipelined());
    }


    /**
     * Make sure changesets added to this iterator are returned in numeric order
     *
     * @param changesets Changesets to process
     * @return sorted numerically
     */
    static Iterable<? extends ChangeSet> numericallySortChangesetIterable(Iterable<? extends ChangeSet> changesets)
    {
        // Copies into a list so the ids can be sorted; the input iterable is not reordered.
        final List<? extends ChangeSet> sortedChangesets = newArrayList(changesets);

        Collections.sort(sortedChangesets, new Comparator<ChangeSet>()
        {
            @Override
            public int compare(ChangeSet o1, ChangeSet o2)
            {
                // Parses the string ids as longs, so "9" sorts before "10". A non-numeric id
                // throws NumberFormatException, which is why callers use this only when
                // isChangesetIdNumeric() is true.
                return Long.valueOf(o1.getId()).compareTo(Long.valueOf(o2.getId()));
            }
        });

        return sortedChangesets;
    }

    /**
     * Restore the changeset queue from the repository cache for the given repo.
     * @param repo Pipelined repo for which all changesets in unpiped states are to be inserted entries to the queues
     */
    private void reconstructQueue(String repo)
    {
        final RepositoryHandle handle = repositoryManager.getRepository(repo);

        if (handle == null)
        {
            // An unknown repo is logged and skipped without a record, so a later start will try
            // again.
            APP_LOG.warn("Unknown repo '" + repo + "'");
        }
        else if (!handle.isPipelined())
        {
            return;
        }
        else
        {
            // wipe whatever's in the queues table for this to repo
            queues.removeEntries(repo, false);

            // Paired with popThreadInstance in the finally block, so the pop also happens when
            // reconstruction throws.
            Disposer.pushThreadInstance();

            try
            {
                final RepositoryEngine engine = handle.acquireEngine();
                final ChangeSetService<? extends ChangeSet> csimpl = engine.getRevisionCache();

                for (ChangeSetIndexingState indexingState : ChangeSetIndexingState.values())
                {
                    final PipelinePhase phase = INDEXING_STATE_TO_PIPELINE_PHASE.get(indexingState);

                    if (phase != null)
                    {
                        // States are visited in enum order. Each state with a mapped phase fills
                        // that phase's queue.
                        Iterable<? extends ChangeSet> changesets = csimpl.getChangeSetsInState(indexingState);

                        if (handle.isChangesetIdNumeric())
                        {
                            // convert to a list, sort numerically, then process
                            changesets = numericallySortChangesetIterable(changesets);
                        }

                        final int batchSize = engine.getPipelineBatchSize();

                        APP_LOG.debug("reconstructing queue " + phase + " for repo " + repo + ", batch size " + batchSize);

                        if (batchSize == 1)
                        {
                            // single version
                            queues.insertChangeSetsIntoQueue(phase, repo,
                                    Iterables.transform(changesets, new Function<ChangeSet, ChangeSetEntry>()
                            {
                                public ChangeSetEntry apply(final ChangeSet input)
                                {
                                    return ChangeSetEntry.fromChangeSet(input);
                                }
                            }));
                        }
                        else if (batchSize <= 1)
                        {
                            // Reached only for 0 or negative sizes. It is not caught here, so it
                            // propagates to the event caller and the repo is not recorded as
                            // reconstructed.
                            throw new IllegalStateException("illegal pipeline batch size of " + batchSize);
                        }
                        else
                        {
                            // group batches
                            String from = null;
                            // Counts changesets in the batch being built; it resets to 0 each time
                            // a range is emitted.
                            int count = 0;

                            final List<ChangeSetEntry> entries = new ArrayList<ChangeSetEntry>();
                            final java.util.Iterator<? extends ChangeSet> changeSetIterator = changesets.iterator();

                            while (changeSetIterator.hasNext())
                            {
                                final ChangeSet cs = changeSetIterator.next();

                                // batch up a changeset range
                                if (from == null)
                                {
                                    from = cs.getId();
                                }

                                // add the changeset entry if we have a range to process
                                if (from != null)
                                {
                                    // A range closes when it is full or when the input runs out.
                                    // With batch size 3 and ids 1..7 this gives 1-3, 4-6 and a
                                    // single 7.
                                    if (++count == batchSize || ! changeSetIterator.hasNext())
                                    {
                                        // enough to make a range now
                                        count = 0;
                                        final String to = cs.getId();

                                        // A range of one changeset, e.g. the last of an odd count
                                        // when batching 2, is stored as a single-id entry.
                                        if (from.equals(to))
                                        {
                                            // could happen if batching 2, and there's an odd number available
                                            entries.add(new ChangeSetEntry(handle.getName(), cs.getDate(), to));
                                        }
                                        else
                                        {
                                            // The entry takes the date of the last changeset in
                                            // the range.
                                            entries.add(new ChangeSetEntry(handle.getName(), cs.getDate(), from, to));
                                        }

                                        // null to start another batch
                                        from = null;
                                    }
                                }
                            }

                            // add the batch
                            if (!entries.isEmpty())
                            {
                                // All batches for the phase are inserted in one call, after the
                                // whole iterator has been read.
                                queues.insertChangeSetsIntoQueue(phase, repo, entries);
                            }
                        }
                    }
                }

                // record the reconstruction
                recordQueueReconstructed(repo);
            }
            catch (DbException e)
            {
                APP_LOG.warn("pipeline reconstruction failed for repository '" + repo + "': " + e.getMessage());

            }
            catch (RepositoryHandle.StateException e)
            {
                APP_LOG.warn("pipeline reconstruction failed for repository '" + repo + "': " + e.getMessage());
            }
            finally
            {
                Disposer.popThreadInstance();
            }
        }
    }

    /**
     * Indicate if a repo has been reconstructed.
     * @param repo Repo to test
     * @return True for queue reconstructed, false otherwise
     */
    private boolean isQueueReconstructed(String repo)
    {
        return reconstructedRepos.containsKey(repo);
    }

    /**
     * Mark a queue as reconstructed.
     * @param repo Repo
     */
    private void recordQueueReconstructed(String repo)
    {
        reconstructedRepos.put(repo, System.currentTimeMillis());
    }

    /**
     * This doesn't actually wipe the queues table, it just removes a repo from the reconstructed list, so its
     * queue will be reconstructed on the next repo startup.
     * 
     * @param repo Repo
     */
    private void removeQueueReconstructedRecord(String repo)
    {
        reconstructedRepos.remove(repo);
    }
    

    private void guardPhaseProcessorsConfigured()
    {
        for (PipelinePhase phase : PipelinePhase.values())
        {
            // skip the done phase
            if (!phase.equals(PipelinePhase.DONE) && phaseProcessingPools.get(phase) == null)
            {
                throw new IllegalStateException("No phase processor defined for phase " + phase.name());
            }
        }
    }

    private void guardAlreadyStarted()
    {
        // Also stops registerPhaseProcessor after startup, because the worker total is already
        // fixed by then.
        if (lifecycle.isStarted())
        {
            throw new IllegalStateException("Pipeline is already running");
        }
    }

    private void guardNotStarted()
    {
        if (!lifecycle.isStarted())
        {
            throw new IllegalStateException("Pipeline is not running");
        }
    }
}
