/*
 * An immutable holder for the shared indexing services. The constructor sets all seven references
 * once, and from then on they are only read through the getters. Scanners reach the services
 * through it; for example, CommonRepositoryScanner gets the cross-repository Lucene index from it
 * to re-index changeset comments.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;

/**
 * The shared services every repository engine indexes into, handed to the engines when they are
 * created.
 */
public class IndexingContext {

    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final ChangeSetPipeline changeSetPipeline;
    private final EventPublisher eventPublisher;
    /**
     * Only stored and returned here; what it switches on is decided by the code that reads it.
     */
    private final boolean crucibleOnly;
    private final RepositoryManager repositoryManager;
    private final PathIndexer pathCrossRepoIndexer;
    private final BranchIndexer branchCrossRepoIndexer;

    /**
     * No argument is checked, so a null passed in comes back unchanged from the matching getter.
     */
    public IndexingContext(CrossRepLuceneIndex crossRepLuceneIndex, ChangeSetPipeline changeSetPipeline,
                           EventPublisher eventPublisher, boolean crucibleOnly, RepositoryManager repositoryManager,
                           PathIndexer pathCrossRepoIndexer, BranchIndexer branchCrossRepoIndexer) {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.changeSetPipeline = changeSetPipeline;
        this.eventPublisher = eventPublisher;
        this.crucibleOnly = crucibleOnly;
        this.repositoryManager = repositoryManager;
        this.pathCrossRepoIndexer = pathCrossRepoIndexer;
        this.branchCrossRepoIndexer = branchCrossRepoIndexer;
    }

    public CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return crossRepLuceneIndex;
    }

    public ChangeSetPipeline getChangeSetPipeline() {
        return changeSetPipeline;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public boolean isCrucibleOnly() {
        return crucibleOnly;
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public PathIndexer getPathCrossRepoIndexer() {
        return pathCrossRepoIndexer;
    }

    public BranchIndexer getBranchCrossRepoIndexer() {
        return branchCrossRepoIndexer;
    }
}
