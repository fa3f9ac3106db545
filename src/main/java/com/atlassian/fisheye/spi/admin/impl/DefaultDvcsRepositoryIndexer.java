package com.atlassian.fisheye.spi.admin.impl;

import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The indexer of git and Mercurial repositories. Their local clone lives in the repository's
 * cache, so a full reindex always clones again.
 */
public class DefaultDvcsRepositoryIndexer extends DefaultRepositoryIndexer {
    public DefaultDvcsRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        super(service, handle);
    }

    /**
     * @param clone whether the local clone is made again; the cache holding it is deleted either way
     */
    public void startFullReindexing(boolean clone) {
        startFullReindexing();
    }
}
