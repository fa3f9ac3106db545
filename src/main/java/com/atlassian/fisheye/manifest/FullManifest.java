/*
 * Represents a manifest that holds an entry for each path of its commit directly, so it never
 * looks at a parent. Each lookup and visit goes through the DAO, using only this commit's numeric
 * id, and its depth is 0, the base that delta manifests count up from.
 */
package com.atlassian.fisheye.manifest;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfDbIterable;

class FullManifest implements CommonManifest
{
    private final InternalManifestDAO manifestDAO;
    private final long commitDbId;

    public FullManifest(InternalManifestDAO manifestDAO, long commitDbId)
    {
        this.manifestDAO = manifestDAO;
        this.commitDbId = commitDbId;
    }

    @Override
    public String getCommitId()
    {
        return manifestDAO.getCommitId(commitDbId);
    }

    @Override
    public void visitPaths(Visitor<ManifestEntry> visitor)
    {
        // Entries are visited one by one, each wrapped in a ManifestEntry, in the order the
        // iterable returns them.
        final InfDbIterable<ManifestDbEntry> iterable = manifestDAO.getManifestEntryIterable(commitDbId);
        for (ManifestDbEntry manifestDbEntry : iterable)
        {
            visitor.visit(new ManifestEntry(manifestDAO, manifestDbEntry));
        }
    }

    @Override
    public int getDepth()
    {
        return 0;
    }

    @Override
    public String getPathCommit(Path path)
    {
        // This returns null when the commit has no entry for the path.
        final ManifestDbEntry manifestDbEntry = manifestDAO.getManifestEntry(commitDbId, manifestDAO.getPathId(path));
        return (manifestDbEntry != null) ? manifestDAO.getCommitId(manifestDbEntry.getCommitDbId()) : null;
    }

    @Override
    public boolean isDeleted(Path path)
    {
        final ManifestDbEntry manifestDbEntry = manifestDAO.getManifestEntry(commitDbId, manifestDAO.getPathId(path));
        // A path with no entry counts as not deleted.
        return (manifestDbEntry != null) && manifestDbEntry.isDeleted();
    }

    @Override
    public void dumpManifest()
    {
        manifestDAO.dump(commitDbId);
    }

    @Override
    public String toString()
    {
        return "Full Manifest for " + getCommitId();
    }
}
