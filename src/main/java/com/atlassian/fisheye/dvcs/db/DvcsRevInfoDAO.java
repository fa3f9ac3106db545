/*
 * Stores and queries file revisions for DVCS repositories on top of the shared base revision DAO.
 * Inserting a dead revision also files its revid under its branch in the branch-to-deleted index.
 * Rebuilding a branch's heads clears three linked head indexes, rewrites them from a manifest,
 * then fills paths without a head from those recorded deletions. Latest-change lookups walk the
 * path/date/commit index backwards from a date or from infinity. Ancestor searches go
 * breadth-first through lazily loaded parents, and display revisions are shortened hashes.
 */
package com.atlassian.fisheye.dvcs.db;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dag.GraphUtils;
import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Function;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DvcsRevInfoDAO<F extends DvcsRevInfo, T extends CommonStringTables> extends BaseFileRevisionDAO<F, T>
{

    public DvcsRevInfoDAO(String repositoryName, InfinityDbHandle dbh, T stringTables,
                          LicenseEnforcer licenseEnforcer)
    {
        super(repositoryName, dbh, stringTables, licenseEnforcer);
    }

    @Override
    public int insertNew(F revInfo, AncestorLink ancestorLink, boolean storeDiffs) throws DbException, LicensePolicyException
    {
        // Storage itself is delegated to the common DAO, which returns the new revid used by the
        // branch marker below.
        int revid = commonDAO.insertNew(revInfo, ancestorLink, storeDiffs, isStoreSuffixPaths());
        if (revInfo.isDead())
        {
            // Recording dead revisions per branch lets rebuildHeadsMarkersForBranch later treat a
            // deletion as the head of a path the manifest no longer lists.
            markForBranch(CommonSchema.E_BRANCH_TO_DEL_REVID, revid, revInfo.getBranch());
        }
        return revid;
    }

    private void markForBranch(_EntityClass entity, int revid, String branch) throws DbException
    {
        _Cu cu = _Cu.alloc();
        try
        {
            // The key alone carries the data (entity / branch / revid), so no value is written.
            dbh.get().insert(cu.append(entity).append(branch).append(revid));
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

    public String getLatestPathChange(Path path, Date upto) throws DbException
    {
        // A result of -1 means the path was never stored, so null is returned without touching the
        // index.
        long pathId = commonDAO.getStringTables().pathDB.find(path.getPath());
        if (pathId == -1)
        {
            return null;
        }
        _Cu pathIndex = _Cu.alloc();
        pathIndex.append(DvcsSchema.I_PATHID_COMMIT).append(pathId);
        // pl marks the end of the path prefix, so the backward step below cannot leave this path's
        // entries.
        int pl = pathIndex.length();
        if (upto != null)
        {
            // specfic date: use that exact date
            pathIndex.append(upto.getTime());
        }
        else
        {
            // no date: use most recent commit date
            pathIndex.appendInfinity();
        }
        _ItemSpace db = dbh.get();
        String commit = null;
        try
        {
            // Steps back from the timestamp, or from infinity, to the last entry for this path
            // that sorts before that position; nothing is found if the path has no entry there.
            if (db.previous(pathIndex, pl))
            {
                // skip the datestamp
                pathIndex.skipLong(pl);
                // get the commit hash
                long commitId = pathIndex.longAt(pathIndex.skipLong(pl));
                // The key holds a numeric changeset id, which the string table turns back into the
                // commit hash.
                commit = stringTables.changeSetIdDB.get(commitId);
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(pathIndex);
        }
        return commit;
    }

    public String getLatestPathChange(Path path) throws DbException
    {
        return getLatestPathChange(path, null);
    }

    public int getLatestPathRevid(Path path) throws DbException
    {
        // Returns -1 when the path has no recorded commit, otherwise the path's revid at its most
        // recent commit.
        String commit = getLatestPathChange(path);
        if (commit == null)
        {
            return -1;
        }
        else
        {
            return getRevId(path, commit);
        }
    }

    public Map<String, Integer> getPathRevisions(Path path) throws DbException
    {
        return commonDAO.getPathRevisions(path);
    }

    public void clearHeadMarkersForBranch(String branchName) throws DbException
    {
        _ItemSpace db = dbh.get();

        // The forward index is keyed by branch name, while the inverse index is keyed by this
        // numeric branch id.
        long branchId = stringTables.branchDB.find(branchName);

        _Cu cuInverse = _Cu.alloc(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES);
        _Cu cu = _Cu.alloc(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName);
        int pl = cu.length();
        try
        {
            // Each step yields the next head revid for the branch; deleting the current key first
            // still lets next continue from its position.
            while (db.next(cu, pl))
            {
                long revId = cu.longAt(pl);
                // Both directions of the head marker are removed, then the inverse prefix for the
                // revid is probed to see if it is still a head elsewhere.
                cuInverse.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revId);
                int invRevL = cuInverse.length();
                cuInverse.append(branchId);
                db.delete(cuInverse);
                db.delete(cu);
                cuInverse.setLength(invRevL);
                // Only when no other branch keeps the revid as head is it removed from the
                // any-branch set; e.g. revid 42 heading branches 3 and 7 keeps that marker after
                // clearing branch 3.
                if (!db.next(cuInverse, invRevL))
                {
                    cuInverse.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revId);
                    db.delete(cuInverse);
                }
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
            _Cu.dispose(cuInverse);
        }
    }

    /**
     * Replaces all of the head markers for the given branch name. All markers are first cleared, then the new ones
     * are applied from the manifest.
     *
     * @param branchName the branch needing it's head markers updating
     * @param manifest   the manifest containing the changed file revisions
     * @throws DbException if anything goes wrong in the db layer
     */
    public void rebuildHeadsMarkersForBranch(String branchName, Manifest<F> manifest) throws DbException
    {
        // Clearing first stops heads from an earlier rebuild surviving when the manifest no longer
        // lists them.
        clearHeadMarkersForBranch(branchName);
        final _ItemSpace db = dbh.get();
        final _Cu cu = _Cu.alloc();
        _Cu cu2 = _Cu.alloc();
        // Tracks paths that already have a head so deleted revisions only fill gaps.
        final Set<Path> headPaths = new HashSet<com.evbevex.fisheye.Path>();
        try
        {
            final long branchId = stringTables.branchDB.find(branchName);

            // First set up all the heads
            manifest.visitFileRevisions(new Visitor<F>()
            {
                @Override
                public void visit(F rev)
                {
                    try
                    {
                        // The same three indexes cleared above are written here, keeping forward,
                        // inverse and any-branch markers in step; an IOException is wrapped
                        // because visit declares no checked exceptions.
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName).append(rev.getRevID()));
                        db.insert(cu.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(rev.getRevID()).append(branchId));
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(rev.getRevID()));
                    }
                    catch (IOException e)
                    {
                        throw new DbException(e);
                    }
                    // Recorded even if inserts are redundant, so a deletion on this path is never
                    // marked.
                    headPaths.add(rev.getPath());
                }
            });

            // Deleted revisions recorded for this branch may also be the head of their path, if their path
            // is not already covered by a head from the manifest.
            cu2.append(CommonSchema.E_BRANCH_TO_DEL_REVID).append(branchName);
            int pl = cu2.length();
            // Jump to the end of the list
            cu2.appendInfinity();
            // Now move back through the deletions, marking each one whose path has no head yet
            while (db.previous(cu2, pl))
            {
                int revid = (int) cu2.longAt(pl);
                RevInfoKey key = getKey(revid);
                // Revids with no stored key are skipped rather than marked.
                if (key != null)
                {
                    if (!headPaths.contains(key.getPath()))
                    {
                        headPaths.add(key.getPath());
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName).append(revid));
                        db.insert(cu.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revid).append(branchId));
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revid));
                    }
                }
            }

        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        finally
        {
            _Cu.dispose(cu);
            _Cu.dispose(cu2);
        }
    }

    public F getAncestorAtRevision(F fileRev, String revision) throws DbException
    {
        // Parents come from AncestorProvider and each node is identified by its revid through
        // FileRevIdProvider.
        GraphIterator<F> it = GraphUtils.iterateBreadthFirst(Collections.singleton(fileRev),
                                                             new AncestorProvider(),
                                                             new FileRevIdProvider());
        F rev;
        while (it.hasNext())
        {
            rev = it.next();
            // The first match in breadth-first order is the one fewest parent steps away; null is
            // returned when no ancestor carries that revision.
            if (revision.equals(rev.getRevision()))
            {
                return rev;
            }
        }
        return null;
    }

    private class FileRevIdProvider implements Function<F, Integer>
    {
        @Override
        public Integer apply(final F from)
        {
            return from.getRevID();
        }
    }

    private class AncestorProvider implements Function<F, Collection<F>>
    {
        @Override
        public Collection<F> apply(final F from)
        {
            // Capacity is sized from getAncestors, but the parents are read from the ancestor
            // link's revids.
            List<F> ancestors = new ArrayList<F>(from.getAncestors().size());
            if (from.getAncestorLink() != null)
            {
                for (int ancestorId : from.getAncestorLink().getRevids())
                {
                    // A parent that cannot be loaded is logged and left out, so the walk continues
                    // through the rest.
                    F parent = loadLazy(ancestorId);
                    if (parent != null)
                    {
                        ancestors.add(parent);
                    }
                    else
                    {
                        Logs.APP_LOG.warn("Could not load parent " + ancestorId + " for file revision " + from.getRevInfoKey() +
                                          " (returned null)");
                    }
                }
            }
            return ancestors;
        }
    }

    @Override
    public String getDisplayRevision(final int revid)
    {
        String displayRevision = super.getDisplayRevision(revid);
        // Null and empty strings pass through unchanged; only a non-empty revision is shortened by
        // truncateHash.
        if (Strings.emptyToNull(displayRevision) != null)
        {
            return DvcsUtils.truncateHash(displayRevision);
        }
        return displayRevision;
    }
}
