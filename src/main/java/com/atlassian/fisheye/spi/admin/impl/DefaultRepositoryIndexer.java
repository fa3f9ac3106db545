/*
 * Reports on and starts indexing work for one repository, using the admin service and the
 * repository handle it is built with. Status is read straight from the handle, while each reindex
 * task is handed to the service by repository name. The subclasses add type-specific tasks and
 * reach the same two fields.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;

/**
 * The indexer of a repository of any type; the tasks go through the admin service, which checks
 * permission and state.
 */
public class DefaultRepositoryIndexer implements RepositoryIndexer {
    protected final DefaultRepositoryAdminService service;
    protected final RepositoryHandle handle;

    public DefaultRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        this.service = service;
        this.handle = handle;
    }

    public RepositoryIndexingStatus getIndexingStatus() {
        RepositoryStatus status = handle.getStatus();
        boolean full = status.isDoingInitialSlurp();
        // full is the initial-slurp flag, and incremental is reported only when full is false, so
        // the two can never both be true. For example, an initial slurp that is also scanning
        // reports full=true and incremental=false.
        return new RepositoryIndexingStatus(full, !full && (status.isScanning() || status.isIndexing()),
                status.isLocSlurpInProgress(), status.getMessage(), status.getLastSlurpTime());
    }

    public void startFullReindexing() {
        try {
            // The order matters: the cache is deleted before the repository is started, and a
            // failed delete throws before any start is attempted.
            handle.deleteIndex();
        } catch (RepositoryHandle.StateException e) {
            throw new IllegalStateException("Cannot delete the cache of repository " + handle.getName() + ": " + e.getMessage(),
                    e);
        }
        try {
            service.start(handle.getName());
        } catch (RepositoryConfigException e) {
            // The checked RepositoryConfigException is wrapped, with its cause kept, so this
            // method declares no checked exception.
            throw new IllegalStateException("Cannot start repository " + handle.getName() + ": " + e.getMessage(), e);
        }
    }

    public void startIncrementalIndexing() {
        service.incrementalIndex(handle.getName(), false);
    }

    public void startLineCountReindexing() {
        service.reindexLineCount(handle.getName());
    }

    public void startChangesetCommentReindexing() {
        service.reindexChangesetDiscussion(handle.getName());
    }
}
