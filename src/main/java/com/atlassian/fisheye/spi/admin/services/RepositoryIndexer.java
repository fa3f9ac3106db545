package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;

/**
 * Starts the indexing tasks of one repository and reports their progress. An indexer belongs to
 * the repository as it was when the indexer was made.
 */
public interface RepositoryIndexer {
    RepositoryIndexingStatus getIndexingStatus();

    /**
     * Deletes the repository's cache and starts it again, so that it is indexed from scratch.
     */
    void startFullReindexing();

    void startIncrementalIndexing();

    void startLineCountReindexing();

    void startChangesetCommentReindexing();
}
