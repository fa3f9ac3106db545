package com.atlassian.fisheye.manifest;

/**
 * A manifest entry as stored: the path's id, the id of the commit that last changed the path
 * and whether that change deleted it.
 */
public class ManifestDbEntry {

    private final long pathId;
    private final long commitDbId;
    private final boolean deleted;

    public ManifestDbEntry(long pathId, long commitDbId, boolean deleted) {
        this.pathId = pathId;
        this.commitDbId = commitDbId;
        this.deleted = deleted;
    }

    public long getPathId() {
        return pathId;
    }

    public long getCommitDbId() {
        return commitDbId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "[path " + pathId + ", commit " + commitDbId + (deleted ? ", deleted]" : "]");
    }
}
