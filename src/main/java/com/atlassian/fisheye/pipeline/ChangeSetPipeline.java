package com.atlassian.fisheye.pipeline;

import com.evbevex.fisheye.config.RepositoryManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs scanned changesets through the indexing phases on pools of workers.
 */
public interface ChangeSetPipeline {

    void registerPhaseProcessor(PipelinePhase phase, PhaseProcessor processor, int workers);

    void startup(RepositoryManager repositoryManager);

    void shutdown();

    boolean isStarted();

    boolean isPaused();

    void pause();

    void resume();

    /**
     * Queues the entry for the first phase.
     */
    void put(ChangeSetEntry entry);

    Map<PipelinePhase, AtomicInteger> getQueueDepths();

    void dumpPipelineState();
}
