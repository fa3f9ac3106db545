/*
 * Extends the common indexer with a metadata rescan over a range of changelists, which the admin
 * service receives by repository name.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.services.P4RepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class DefaultP4RepositoryIndexer extends DefaultRepositoryIndexer implements P4RepositoryIndexer {
    public DefaultP4RepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        super(service, handle);
    }

    public void startChangelistReindexing(long fromChangelist, long toChangelist) {
        // Both bounds become decimal strings and are passed on without any order or range check:
        // from 10 to 5 reaches the service as "10" and "5".
        service.rescanMetadata(handle.getName(), String.valueOf(fromChangelist), String.valueOf(toChangelist));
    }
}
