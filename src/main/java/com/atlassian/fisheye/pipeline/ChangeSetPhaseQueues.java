package com.atlassian.fisheye.pipeline;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The queues of the pipeline, one a phase. An entry taken by a worker is held until the worker
 * releases it to the next phase (or back to the same one).
 */
public interface ChangeSetPhaseQueues {

    void put(ChangeSetEntry entry, PipelinePhase phase);

    void insertChangeSetsIntoQueue(PipelinePhase phase, String repository, Iterable<ChangeSetEntry> entries);

    /**
     * Waits for an entry of the phase; null when the entry went away while waiting.
     */
    ChangeSetEntry take(String workerName, PipelinePhase phase) throws InterruptedException;

    void updateAndRelease(String workerName, ChangeSetEntry entry, PipelinePhase fromPhase, PipelinePhase toPhase);

    /**
     * Keeps the repository's entries on the queues but hands none out.
     */
    void parkEntries(String repository);

    void unparkEntries(String repository);

    /**
     * @param repositoryDeleted true when the repository itself is gone, not just its cache
     */
    void removeEntries(String repository, boolean repositoryDeleted);

    Map<PipelinePhase, AtomicInteger> getQueueDepths();

    void dumpDbState(String prefix);

    void shutdown();
}
