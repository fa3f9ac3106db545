package com.atlassian.fisheye.manifest;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * What the manifests themselves read from the store, by the database ids of commits and paths.
 */
interface InternalManifestDAO {

    CommonManifest loadManifest(long commitDbId);

    /**
     * @return the database id of the manifest's parent commit, -1 for a full manifest
     */
    long getManifestParentDbId(long commitDbId);

    String getCommitId(long commitDbId);

    long getPathId(Path path);

    /**
     * @return the entry of the path in the commit's own part of the manifest, null when none
     */
    ManifestDbEntry getManifestEntry(long commitDbId, long pathId);

    InfDbIterable<ManifestDbEntry> getManifestEntryIterable(long commitDbId);

    RevInfoKey fromManifestEntry(ManifestDbEntry manifestDbEntry);

    void dump(long commitDbId);
}
