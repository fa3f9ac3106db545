package com.atlassian.fisheye.manifest;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A manifest that stores only its own path items and falls back to a chain of parents ending at a
 * full manifest (depth 0). A depth of d means d + 1 manifests in the chain.
 */
class DeltaManifest implements CommonManifest
{
    // The dao implementation used to access manifest entries and paths for a commit
    private final InternalManifestDAO manifestDAO;
    // The InfDb key of this manifest, i.e. the commit id
    private final long commitDbId;
    // The depth of this delta manifest
    private final int depth;
    // The parent's InfDb keys
    private final List<Long> parentCommitDbIds;

    public DeltaManifest(InternalManifestDAO manifestDAO, long commitDbId, long parentCommitDbId, int depth)
    {
        this.manifestDAO = manifestDAO;
        this.commitDbId = commitDbId;
        this.depth = depth;

        //Pre-size to the depth so we don't have to repeatedly increase capacity
        this.parentCommitDbIds = new ArrayList<Long>(depth);
        // Index 0 is always the direct parent; further ancestors are fetched on demand by
        // getParentCommitId.
        this.parentCommitDbIds.add(parentCommitDbId);
    }

    private String getParentCommit()
    {
        return manifestDAO.getCommitId(parentCommitDbIds.get(0));
    }

    @Override
    public String getCommitId()
    {
        return manifestDAO.getCommitId(commitDbId);
    }

    /**
     * Merges the path-ordered entries of this manifest and every ancestor, e.g. depth 2 gives
     * three traversals tagged 2, 1 and 0. The comparator decides which entry comes first when
     * paths tie, and visitIfNotVisited drops the others.
     */
    @Override
    public void visitPaths(Visitor<ManifestEntry> visitor)
    {
        final SortedSet<ManifestTraversal> traversals = new TreeSet<ManifestTraversal>(new ManifestTraversal.TraversalComparator());

        int traversalDepth = depth;
        int index = 0;
        // Start with this manifest, then visit parents
        // Note we perform the get before the update avoiding adding the last traversal that returns an invalid id (-1)
        for (long id = commitDbId; traversalDepth >= 0; id = getParentCommitId(index++))
        {
            if (id == -1)
            {
                throw new DbException("Trying to load a non-existent manifest entry when traversing manifest for " + getCommitId());
            }

            traversals.add(new ManifestTraversal(traversalDepth--, manifestDAO.getManifestEntryIterable(id).iterator()));
        }

        long lastPathVisitedId = -1;
        // Once one traversal is left its entries need no more ordering, so it is drained directly
        // below.
        while (traversals.size() > 1)
        {
            final ManifestTraversal head = traversals.first();
            traversals.remove(head);
            final ManifestDbEntry manifestDbEntry = head.next();
            lastPathVisitedId = visitIfNotVisited(visitor, lastPathVisitedId, manifestDbEntry);

            if (head.hasNext())
            {
                traversals.add(head);
            }
        }

        if (!traversals.isEmpty())
        {
            final ManifestTraversal lastTraversal = traversals.first();
            while (lastTraversal.hasNext())
            {
                final ManifestDbEntry manifestDbEntry = lastTraversal.next();
                lastPathVisitedId = visitIfNotVisited(visitor, lastPathVisitedId, manifestDbEntry);
            }
        }
    }

    /**
     * Correct only because entries arrive in ascending path id order; an equal or smaller id has
     * already been visited.
     */
    private long visitIfNotVisited(Visitor<ManifestEntry> visitor, long lastPathVisitedId, ManifestDbEntry manifestDbEntry)
    {
        // only visit paths that have an id greater than the last visited path (since we're iterating in ID order).
        if (manifestDbEntry.getPathId() > lastPathVisitedId)
        {
            visitor.visit(new ManifestEntry(manifestDAO, manifestDbEntry));
            return manifestDbEntry.getPathId();
        }

        return lastPathVisitedId;
    }

    @Override
    public int getDepth()
    {
        return depth;
    }

    @Override
    public String getPathCommit(Path path)
    {
        //search through the manifests until we find the path
        final ManifestDbEntry manifestDbEntry = getManifestPath(path);
        return (manifestDbEntry != null) ? manifestDAO.getCommitId(manifestDbEntry.getCommitDbId()) : null;
    }

    /**
     * Returns the nearest manifest's entry for the path, deleted ones included. The walk ends at
     * -1, the parent of the full manifest.
     */
    private ManifestDbEntry getManifestPath(Path path)
    {
        //search through the manifests until we find the path
        final long pathId = manifestDAO.getPathId(path);
        int index = 0;
        for (long id = commitDbId; id != -1; id = getParentCommitId(index++))
        {
            final ManifestDbEntry manifestDbEntry = manifestDAO.getManifestEntry(id, pathId);
            if (manifestDbEntry != null)
            {
                return manifestDbEntry;
            }
        }

        return null;
    }

    // This provides for a lazy load of parent commit ids, only traversing as deep into the manifest as necessary for visiting paths
    private long getParentCommitId(int index)
    {
        // Fills the cache in order from the last known ancestor, e.g. holding only the parent and
        // asking for index 2 makes two lookups. A -1 is cached too, marking the end of the chain.
        if (parentCommitDbIds.size() - 1 < index)
        {
            final int lastIndex = parentCommitDbIds.size() - 1;
            long id = parentCommitDbIds.get(lastIndex);
            for (int i = lastIndex + 1; i <= index; i++)
            {
                final long manifestParentDbId = manifestDAO.getManifestParentDbId(id);
                parentCommitDbIds.add(manifestParentDbId);
                if (manifestParentDbId == -1)
                {
                    return -1;
                }

                id = manifestParentDbId;
            }
        }

        return parentCommitDbIds.get(index);
    }

    @Override
    public boolean isDeleted(Path path)
    {
        //search through the manifests until we find the path
        final ManifestDbEntry manifestDbEntry = getManifestPath(path);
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
        return "Delta Manifest for " + getCommitId() + ", parent = " +
                getParentCommit() + ", depth = " + depth;
    }
}
