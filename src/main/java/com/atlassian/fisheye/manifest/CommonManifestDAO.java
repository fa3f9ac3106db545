package com.atlassian.fisheye.manifest;

import com.evbevex.fisheye.Path;

/**
 * Stores and reads the manifests of a repository's commits.
 */
public interface CommonManifestDAO {

    /**
     * @return the commit's manifest, null when none is stored
     */
    CommonManifest load(String commitId);

    boolean exists(String commit);

    long getPathId(Path path);

    CommonManifest createFullManifest(String commitId);

    CommonManifest createDeltaManifest(String commitId, CommonManifest parentManifest);

    void addManifestEntry(String commit, ManifestEntry manifestEntry);

    void addManifestEntry(String commitId, ManifestDbEntry manifestDbEntry);

    void addManifestEntry(String manifestCommitId, Path path, String pathLastCommitId, boolean isDeleted);
}
