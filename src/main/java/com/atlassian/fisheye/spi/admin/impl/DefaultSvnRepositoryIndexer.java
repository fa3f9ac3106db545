/*
 * Extends the common indexer with a rescan of revision properties over a range of revisions, using
 * the same admin-service call as the PERFORCE indexer.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.services.SvnRepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class DefaultSvnRepositoryIndexer extends DefaultRepositoryIndexer implements SvnRepositoryIndexer {
    public DefaultSvnRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        super(service, handle);
    }

    public void startRevisionPropertiesReindexing(long fromRevision, long toRevision) {
        // Both bounds become decimal strings and are not checked: from 100 to 200 reaches the
        // service as "100" and "200".
        service.rescanMetadata(handle.getName(), String.valueOf(fromRevision), String.valueOf(toRevision));
    }
}
