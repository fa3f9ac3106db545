/*
 * Extends the common indexer with a full-scan request for CVS repositories, which goes straight to
 * the repository's engine rather than through the admin service.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.services.CvsRepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryHandle;

public class DefaultCvsRepositoryIndexer extends DefaultRepositoryIndexer implements CvsRepositoryIndexer {
    public DefaultCvsRepositoryIndexer(DefaultRepositoryAdminService service, RepositoryHandle handle) {
        super(service, handle);
    }

    public void startFullScan() {
        try {
            // A StateException from the handle is rethrown as IllegalStateException with the
            // original as its cause, so the method declares no checked exception.
            handle.acquireEngine().requestFullscan();
        } catch (RepositoryHandle.StateException e) {
            throw new IllegalStateException("Repository " + handle.getName() + " is not running: " + e.getMessage(), e);
        }
    }
}
