package com.atlassian.fisheye.manifest;

import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * A manifest entry as the scanners see it: the path and the commit that last changed it.
 */
public class ManifestEntry {

    private final InternalManifestDAO manifestDAO;
    private final ManifestDbEntry dbEntry;

    ManifestEntry(InternalManifestDAO manifestDAO, ManifestDbEntry dbEntry) {
        this.manifestDAO = manifestDAO;
        this.dbEntry = dbEntry;
    }

    public long getPathId() {
        return dbEntry.getPathId();
    }

    /**
     * @return the path, with the commit that last changed it as the revision
     */
    public RevInfoKey getRevInfoKey() {
        return manifestDAO.fromManifestEntry(dbEntry);
    }

    public boolean isDeleted() {
        return dbEntry.isDeleted();
    }

    @Override
    public String toString() {
        return dbEntry.toString();
    }
}
