/*
 * Stores DVCS file revisions and maintains per-branch head markers on top of the shared file
 * revision storage. Dead revisions are recorded per branch when inserted.
 * rebuildHeadsMarkersForBranch first clears a branch's markers, then marks every manifest revision
 * and, for paths the manifest lacks, a recorded dead revision. Each head is kept in three entries:
 * branch to revid, revid to branch id, and a revid-only any-branch entry, which
 * clearHeadMarkersForBranch removes together. Other lookups find the latest commit touching a path
 * from a path-and-time index, and search a revision's ancestry breadth first.
 */
package com.atlassian.fisheye.dvcs.db;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dag.GraphUtils;
import com.atlassian.fisheye.db.BaseFileRevisionDAO;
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
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File revision DAO for DVCS repositories: tracks deleted revisions per branch, head markers and path changes
 */
public abstract class DvcsRevInfoDAO<F extends DvcsRevInfo,T extends CommonStringTables>
        extends BaseFileRevisionDAO<F, T>
{

    public DvcsRevInfoDAO(String repositoryName, InfinityDbHandle dbh, T stringTables, LicenseEnforcer licenseEnforcer)
    {
        super(repositoryName, dbh, stringTables, licenseEnforcer);
    }

    /**
     * We need to track deleted -> live file revisions, so that head markers can be cleared up correctly
     * for trees with a lot of dead files
     */ 
    @Override
    public int insertNew(F revInfo, AncestorLink merge, boolean insertDiffs) throws DbException, LicensePolicyException
    {
        // Inserts through the common DAO first so that the new revid is known before the deletion
        // entry is written.
        int revid = commonDAO.insertNew(revInfo, merge, insertDiffs);
        if (revInfo.isDead())
        {
            // Only dead revisions are recorded, under the branch name;
            // rebuildHeadsMarkersForBranch later reads these entries to mark deleted paths as
            // heads.
            markForBranch(CommonSchema.E_BRANCH_TO_DEL_REVID, revid, revInfo.getBranch());
        }
        return revid;
    }

    private void markForBranch(_EntityClass entity, int revid, String branch) throws DbException
    {
        try
        {
            dbh.get().insert(_Cu.alloc().append(entity).append(branch).append(revid));
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    public String getLatestPathChange(Path path, Date upto) throws DbException
    {
        // A path never seen in the path table has id -1 and therefore no changes, so null is
        // returned without touching the index.
        long pathId = commonDAO.getStringTables().pathDB.find(path.getPath());
        if (pathId == -1)
        {
            return null;

        }

        _Cu pathIndex = _Cu.alloc().append(DvcsSchema.I_PATHID_COMMIT).append(pathId);
        int pl = pathIndex.length();

        // The key after the path id ends with upto's time in milliseconds, or with infinity when
        // upto is null, as the starting point for the backward search.
        if (upto != null)
        {
            pathIndex.append(upto.getTime());
        }
        else
        {
            pathIndex.appendInfinity();
        }

        _ItemSpace db = dbh.get();
        String commit = null;
        try
        {
            if (db.previous(pathIndex, pl))
            {
                // skip path id and timestamp to get to commit id
                pathIndex.skipLong(pl);
                // The long at pl is the timestamp; the commit id follows it and is mapped back to
                // its hash through changeSetIdDB.
                long commitId = pathIndex.longAt(pathIndex.skipLong(pl));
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
        String commit = getLatestPathChange(path);
        // No recorded change means no revision, reported as -1.
        if (commit == null) return -1;


        return getRevId(path, commit);
    }

    public Map<String, Integer> getPathRevisions(Path path) throws DbException
    {
        return commonDAO.getPathRevisions(path);
    }

    @Override
    public String getRepName()
    {
        return repositoryName;
    }

    public void clearHeadMarkersForBranch(String branchName) throws DbException
    {
        _ItemSpace db = dbh.get();
        // The forward markers are keyed by branch name but the inverse markers by branch id, so
        // both forms are needed.
        long branchId = stringTables.branchDB.find(branchName);

        _Cu cuInverse = _Cu.alloc(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES);
        _Cu cu = _Cu.alloc(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName);
        int pl = cu.length();

        // clear up all head markers
        try
        {
            // Each forward marker under the branch names a revid whose inverse entry for this
            // branch is deleted before the forward one.
            while (db.next(cu, pl))
            {
                // first remove the inverse marker
                long revId = cu.longAt(pl);
                cuInverse.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revId);
                int invRevL = cuInverse.length();
                cuInverse.append(branchId);
                db.delete(cuInverse);

                // and then the other one
                db.delete(cu);

                // last bit, if there isn't a remaining head marker (this is, the rev id is now not a head at all)
                // then remove the HeadInAnyBranch marker
                cuInverse.setLength(invRevL);
                // Cut back to the revid alone, the inverse key now matches any branch's marker for
                // this revid; if none remains, the revid is no longer a head anywhere and its
                // any-branch marker goes too, while a revid that is also head in another branch
                // keeps it.
                if (!db.next(cuInverse, invRevL))
                {
                    cuInverse.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revId);
                    db.delete(cuInverse);
                }
            }
        } catch (IOException e)
        {
            throw new DbException(e);
        } finally
        {
            _Cu.dispose(cu);
            _Cu.dispose(cuInverse);
        }
    }

    /**
     * Clearing must run first; otherwise markers for revisions no longer at the head of this
     * branch would stay alongside the new ones.
     */
    public void rebuildHeadsMarkersForBranch(final String branchName, Manifest<F> manifest) throws DbException
    {
        // first, clean up all the old markers
        clearHeadMarkersForBranch(branchName);


        // now visit all head revisions and mark them in the repository
        final _ItemSpace db = dbh.get();
        final _Cu cu = _Cu.alloc();
        _Cu cu2 = _Cu.alloc();

        // Collects every path already given a head in this branch, so that a deleted revision is
        // only marked for paths the manifest does not cover.
        final Set<Path> headPaths = new HashSet<Path>();

        try
        {
            final long branchId = stringTables.branchDB.find(branchName);
            manifest.visitFileRevisions(new Visitor<F>()
            {
                @Override
                public void visit(F rev)
                {
                    try
                    {
                        // The same three markers that clearHeadMarkersForBranch removes: branch
                        // name to revid, revid to branch id, and the revid alone.
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName).append(rev.getRevID()));
                        db.insert(cu.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(rev.getRevID()).append(branchId));
                        db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(rev.getRevID()));
                    }
                    catch (IOException e)
                    {
                        throw new DbException(e);
                    }

                    headPaths.add(rev.getPath());
                }
            });

            // and now make markers for all the paths that we've deleted, and that don't have a
            // replacement in the manifest
            cu2.append(CommonSchema.E_BRANCH_TO_DEL_REVID).append(branchName);
            int pl = cu2.length();
            // Starts the backward scan past every revid recorded as deleted in this branch.
            cu2.appendInfinity();
            while (db.previous(cu2, pl))
            {
                // The revid is the key part that follows the branch name.
                int revid = (int) cu2.longAt(pl);
                RevInfoKey key = getKey(revid);
                // Deleted revisions whose key cannot be loaded are skipped.
                if (key == null)
                {
                    continue;
                } else if (headPaths.contains(key.getPath()))
                {
                    continue;
                }
                else
                {
                    headPaths.add(key.getPath());
                    db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_BRANCH_TO_REVID).append(branchName).append(revid));
                    db.insert(cu.clear().append(CommonSchema.E_REVID_TO_HEAD_IN_BRANCHES).append(revid).append(branchId));
                    db.insert(cu.clear().append(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS).append(revid));
                }
            }
        } catch (IOException e)
        {
            throw new DbException(e);
        } finally
        {
            _Cu.dispose(cu);
            _Cu.dispose(cu2);
        }
    }


    public F getAncestorAtRevision(final F fileRev, final String revision) throws DbException
    {
        // Searches breadth first from fileRev itself, so fileRev is returned when it already has
        // the wanted revision; revision must not be null since equals is called on it.
        GraphIterator<F> it = GraphUtils.iterateBreadthFirst(Collections.singleton(fileRev), new AncestorProvider(), new FileRevIdProvider());
        while (it.hasNext())
        {
            F rev = it.next();
            if (revision.equals(rev.getRevision()))
            {
                return rev;
            }
        }
        // Null when no revision reachable through the ancestor links carries that revision string.
        return null;
    }

    /**
     * Supplies the parents of a revision for the graph walk, loaded from its ancestor link revids;
     * a revision without a link has no parents.
     */
    private class AncestorProvider implements Function<F, Collection<F>>
    {
        @Override
        public Collection<F> apply(F from)
        {
            List<F> ancestors = new ArrayList<F>(from.getAncestors().size());

            if (from.getAncestorLink() != null)
            {

                for (final Integer ancestorId : from.getAncestorLink().getRevids())
                {
                    F ancestor = loadLazy(ancestorId);
                    // A parent that cannot be loaded is logged and left out, so the search
                    // continues through the remaining parents.
                    if (ancestor != null)
                    {
                        ancestors.add(ancestor);
                    }
                    else
                    {
                        Logs.APP_LOG.warn("Could not load parent " + ancestorId + " for file revision " + from.getRevInfoKey() + " (returned null)");
                    }
                }
            }
            return ancestors;
        }
    }

    /**
     * Gives the graph iterator each revision's revid as its identity.
     */
    private class FileRevIdProvider implements Function<F, Integer>
    {
        @Override
        public Integer apply(F from)
        {
            return from.getRevID();
        }
    }

}
