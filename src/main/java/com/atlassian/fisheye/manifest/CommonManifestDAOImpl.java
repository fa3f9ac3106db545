/*
 * Stores and reads commit manifests in InfinityDB, each kept under the ENTITY key followed by the
 * commit's numeric id from the change-set string table. A manifest has a type attribute, FULL or
 * DELTA; a delta manifest also stores a depth and a parent commit id. Both kinds store path
 * entries under A_PATHS, each holding a path id, the path's last commit id and a deleted flag.
 * Creating a manifest first clears any earlier data for the commit, then writes its attributes.
 * Loading picks FullManifest or DeltaManifest by the stored type, and those classes call back here
 * for entries, commit ids and parent ids.
 */
package com.atlassian.fisheye.manifest;

import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonSchema.ManifestInfo;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

/**
 * Implementation of {@link com.atlassian.fisheye.manifest.CommonManifestDAO} using InfinityDB.
 */
public class CommonManifestDAOImpl implements CommonManifestDAO, InternalManifestDAO
{
    /**
     * The handle's get() is called afresh in each method, rather than keeping one item space for
     * the life of this object.
     */
    private final InfinityDbHandle dbh;

    // The set of string tables in use
    private final CommonStringTables stringTables;

    public CommonManifestDAOImpl(InfinityDbHandle dbh, CommonStringTables stringTables)
    {
        this.dbh = dbh;
        this.stringTables = stringTables;
    }

    @Override
    public CommonManifest load(String commitId)
    {
        // A result of -1 is how the string table reports an unknown commit hash; it is turned into
        // a DbException instead of being used as a key.
        final long commitDbId = stringTables.changeSetIdDB.find(commitId);
        if (commitDbId == -1)
        {
            throw new DbException("Unable to find commit id for " + commitId);
        }

        return loadManifest(commitDbId);
    }

    @Override
    public CommonManifest loadManifest(long commitDbId)
    {
        // This stays null when the commit has no stored type, or when the stored type is neither
        // FULL nor DELTA.
        CommonManifest manifest = null;

        final _Cu cu = getManifestCu(commitDbId);

        try
        {
            final _ItemSpace db = dbh.get();

            // pl is taken after A_TYPE is appended, so the long read at offset pl once next
            // succeeds is the stored type value.
            cu.append(ManifestInfo.A_TYPE);
            final int pl = cu.length();
            if (db.next(cu, pl))
            {
                final ManifestType type = ManifestType.fromInt((int) cu.longAt(pl));
                switch (type)
                {
                    case FULL:
                        manifest = loadFullManifest(commitDbId);
                        break;

                    case DELTA:
                        manifest = loadDeltaManifest(commitDbId);
                        break;

                    default:
                        break;
                }
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            // Every cu taken from getManifestCu is disposed in a finally block, so it is released
            // even when a DbException is thrown.
            _Cu.dispose(cu);
        }

        return manifest;
    }

    @Override
    public long getManifestParentDbId(long commitDbId)
    {
        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            // keylength marks the end of ENTITY plus commit id, so cu can be cut back to it and
            // reused for the A_PARENT lookup.
            final int keylength = cu.length();

            cu.append(ManifestInfo.A_TYPE);

            final int typeKeyLen = cu.length();

            // A result of -1 means the commit has no parent: it has no manifest, or its manifest
            // is FULL. DeltaManifest.getParentCommitId stops walking the chain when it gets -1.
            long parentCommitDbId = -1;
            if (db.next(cu, typeKeyLen))
            {
                final ManifestType type = ManifestType.fromInt((int) cu.longAt(typeKeyLen));
                if (type == ManifestType.DELTA)
                {
                    cu.setLength(keylength).append(ManifestInfo.A_PARENT);

                    final int parentKeyLen = cu.length();
                    // A delta manifest must have a parent; a missing one is reported as an error
                    // rather than returned as -1.
                    if (!db.next(cu, parentKeyLen))
                    {
                        throw new DbException("Could not get delta manifest parent for commit " + getCommitId(commitDbId));
                    }

                    parentCommitDbId = cu.longAt(parentKeyLen);
                }
            }

            return parentCommitDbId;
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    private CommonManifest loadDeltaManifest(long commitDbId)
    {
        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            final int keylength = cu.length();
            cu.append(ManifestInfo.A_DEPTH);

            int attrLen = cu.length();

            // The depth falls back to 0 when no A_DEPTH value is stored, but a missing parent is
            // fatal, because DeltaManifest needs it to reach older entries.
            int depth = 0;
            if (db.next(cu, attrLen))
            {
                depth = (int) cu.longAt(attrLen);
            }

            long parentCommitDbId = -1;
            cu.setLength(keylength).append(ManifestInfo.A_PARENT);
            attrLen = cu.length();
            if (db.next(cu, attrLen))
            {
                parentCommitDbId = cu.longAt(attrLen);
            }

            if (parentCommitDbId == -1)
            {
                final String commitId = getCommitId(commitDbId);
                throw new DbException("Manifest corrupt as could not find parent manifest for " + commitId);
            }


            return new DeltaManifest(this, commitDbId, parentCommitDbId, depth);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    @Override
    public String getCommitId(long commitDbId)
    {
        return stringTables.changeSetIdDB.get(commitDbId);
    }

    @Override
    public long getPathId(Path path)
    {
        // This returns the path table's id for the path, which is -1 when the path is unknown.
        // getManifestEntry is still called with that id and then finds no entry.
        return stringTables.pathDB.find(path.getPath());
    }

    @Override
    public boolean exists(String commit)
    {
        final long commitDbId = stringTables.changeSetIdDB.find(commit);
        if (commitDbId == -1)
        {
            Logs.APP_LOG.warn("Commit does not exist when looking for manifest: " + commit);
            return false;
        }

        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            cu.append(ManifestInfo.A_TYPE);
            final int pl = cu.length();
            // A manifest counts as existing only when its type attribute is stored; path entries
            // alone do not count.
            return db.next(cu, pl);

        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    @Override
    public ManifestDbEntry getManifestEntry(long commitDbId, long pathId)
    {
        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            // The entry key is ENTITY, commit id, A_PATHS, path id. next then reads the two values
            // after it: the last commit id, then the deleted flag.
            cu.append(ManifestInfo.A_PATHS);
            cu.append(pathId);
            final int pl = cu.length();
            if (!db.next(cu, pl))
            {
                return null;
            }

            //todo check the paths match

            final long pathCommitDbId = cu.longAt(pl);
            final int offset = cu.skipLong(pl);
            final boolean deleted = cu.booleanAt(offset);
            return new ManifestDbEntry(pathId, pathCommitDbId, deleted);

        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    @Override
    public void addManifestEntry(String commit, ManifestEntry manifestEntry)
    {
        final RevInfoKey key = manifestEntry.getRevInfoKey();
        // The key's revision is passed as the path's last commit id; it is resolved to a numeric
        // id by the four-argument overload.
        addManifestEntry(commit, key.getPath(), key.getRev(), manifestEntry.isDeleted());
    }

    @Override
    public void dump(long commitDbId)
    {
        // Outside debug mode this method does nothing, so the manifest is never loaded or walked.
        if (Logs.isDebugMode())
        {
            final CommonManifest manifest = loadManifest(commitDbId);
            Logs.APP_LOG.debug("Dumping manifest " + manifest);
            if (manifest == null)
            {
                return;
            }

            manifest.visitPaths(new Visitor<ManifestEntry>()
            {
                @Override
                public void visit(ManifestEntry manifestEntry)
                {
                    Logs.APP_LOG.debug("Manifest Path key " + manifestEntry.getRevInfoKey() + " from " + manifestEntry);
                }
            });

            Logs.APP_LOG.debug("-------");
        }
    }

    private CommonManifest loadFullManifest(long commitDbId)
    {
        return new FullManifest(this, commitDbId);
    }

    @Override
    public InfDbIterable<ManifestDbEntry> getManifestEntryIterable(long commitDbId)
    {
        // cu is handed to the iterable and is not disposed here. getElement decodes each entry
        // from the end of the A_PATHS prefix, in the order the writer uses: path id, commit id,
        // deleted flag.
        final _Cu cu = getManifestCu(commitDbId);
        cu.append(ManifestInfo.A_PATHS);
        final int keyLength = cu.length();

        return new InfDbIterable<ManifestDbEntry>(dbh, cu, keyLength)
        {
            @Override
            public ManifestDbEntry getElement(_Cu cu, int elementOffset) throws IOException, DbException
            {
                final long pathId = cu.longAt(elementOffset);
                int offset = cu.skipLong(elementOffset);
                final long commitDbId = cu.longAt(offset);
                offset = cu.skipLong(offset);
                final boolean deleted = cu.booleanAt(offset);
                return new ManifestDbEntry(pathId, commitDbId, deleted);
            }
        };
    }

    @Override
    public CommonManifest createFullManifest(String commitId)
    {
        // deleteManifest runs first, so no stale type, depth, parent or path entries from an
        // earlier manifest for this commit are left behind.
        final long commitDbId = stringTables.changeSetIdDB.add(commitId);
        deleteManifest(commitDbId);

        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            cu.append(ManifestInfo.A_TYPE).append(ManifestType.FULL.getValue());
            db.insert(cu);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }

        return loadFullManifest(commitDbId);
    }

    @Override
    public CommonManifest createDeltaManifest(String commitId, CommonManifest parentManifest)
    {
        final long commitDbId = stringTables.changeSetIdDB.add(commitId);
        deleteManifest(commitDbId);

        final _Cu cu = getManifestCu(commitDbId);

        try
        {
            final _ItemSpace db = dbh.get();

            final int keylength = cu.length();
            cu.append(ManifestInfo.A_TYPE).append(ManifestType.DELTA.getValue());
            db.insert(cu);

            // Depth counts the delta links down to a full manifest. For example, a delta made from
            // a full manifest (depth 0) gets depth 1, and a delta made from that one gets 2.
            // DeltaManifest.visitPaths opens one traversal for each level.
            final int depth = parentManifest.getDepth() + 1;
            cu.setLength(keylength).append(ManifestInfo.A_DEPTH).append(depth);
            db.insert(cu);

            // The parent is looked up by its commit hash, not added, so a parent that was never
            // stored fails here rather than being given a new id.
            final long parentCommitDbId = stringTables.changeSetIdDB.find(parentManifest.getCommitId());
            if (parentCommitDbId == -1)
            {
                throw new DbException("Unable to find commit id for parent commit " + parentManifest.getCommitId());
            }

            cu.setLength(keylength).append(ManifestInfo.A_PARENT).append(parentCommitDbId);
            db.insert(cu);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }

        // The manifest is read back from the database, which also checks that the parent value
        // just written can be found.
        return loadDeltaManifest(commitDbId);
    }

    private _Cu getManifestCu(long commitDbId)
    {
        final _Cu cu = _Cu.alloc();
        cu.append(ManifestInfo.ENTITY).append(commitDbId);
        return cu;
    }

    @Override
    public void addManifestEntry(String commitId, ManifestDbEntry manifestDbEntry)
    {
        final long commitDbId = stringTables.changeSetIdDB.find(commitId);
        if (commitDbId == -1)
        {
            throw new DbException("Unable to find commit id for " + commitId);
        }

        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();
            cu.append(ManifestInfo.A_PATHS);
            cu.append(manifestDbEntry.getPathId());

            final int pl = cu.length();
            // pl stops after the path id, and it is passed to update with the commit id and
            // deleted flag appended after it. This layout must match getManifestEntry and
            // getManifestEntryIterable.
            cu.append(manifestDbEntry.getCommitDbId());
            cu.append(manifestDbEntry.isDeleted());

            db.update(cu, pl);
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }

    }

    @Override
    public void addManifestEntry(String manifestCommitId, Path path, String pathLastCommitId, boolean isDeleted)
    {
        // A null last commit id is rejected before any table lookups. The path and the commit must
        // both already be in the string tables, otherwise a DbException is thrown.
        if (pathLastCommitId == null)
        {
            throw new IllegalArgumentException("Adding invalid manifest path for " + path + "@" + manifestCommitId);
        }

        final long pathId = stringTables.pathDB.find(path.getPath());
        if (pathId == -1)
        {
            throw new DbException("Unable to find path id for " + path);
        }

        final long commitDbId = stringTables.changeSetIdDB.find(pathLastCommitId);
        if (commitDbId == -1)
        {
            throw new DbException("Unable to find commit id for " + pathLastCommitId);
        }
        
        ManifestDbEntry manifestDbEntry = new ManifestDbEntry(pathId, commitDbId, isDeleted);
        addManifestEntry(manifestCommitId, manifestDbEntry);
    }

    private void deleteManifest(long commitDbId)
    {
        final _Cu cu = getManifestCu(commitDbId);
        try
        {
            final _ItemSpace db = dbh.get();

            final int pl = cu.length();
            // Each loop pass finds the next item that still starts with ENTITY plus commit id and
            // deletes it, until none are left under that prefix.
            while (db.next(cu, pl))
            {
                db.delete(cu);
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    @Override
    public RevInfoKey fromManifestEntry(ManifestDbEntry manifestDbEntry)
    {
        // This turns both stored ids back into strings: the path text from the path table and the
        // commit hash from the change-set table.
        final Path path = new Path(stringTables.pathDB.get(manifestDbEntry.getPathId()));
        final String commitHash = getCommitId(manifestDbEntry.getCommitDbId());

        return new RevInfoKey(path, commitHash);
    }
}
