package com.atlassian.fisheye.manifest;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;

/**
 * The tree of one commit, as stored in the cache: for each path, the commit that last changed it.
 * Stored either in full or as the changes against a parent manifest.
 */
public interface CommonManifest {

    String getCommitId();

    void visitPaths(Visitor<ManifestEntry> visitor);

    /**
     * @return how many parent manifests must be read to see all of this one (0 for a full one)
     */
    int getDepth();

    /**
     * @return the commit that last changed the path, null when the path is not in the manifest
     */
    String getPathCommit(Path path);

    boolean isDeleted(Path path);

    /**
     * Logs the manifest's entries, for diagnosis.
     */
    void dumpManifest();
}
