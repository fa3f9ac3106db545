/*
 * Adapts the shared directory-info cache to distributed version control repositories, where a
 * revision is a 40-character commit hash that users may abbreviate. Most lookups first expand a
 * short hash through getLongHash, which asks the changeset DAO for matching commits, then delegate
 * to the base cache or to the file-revision and changeset DAOs, context and manifests that
 * concrete subclasses supply. File histories are built from the DAO's per-path revisions into a
 * date-ordered DvcsFileHistory. For merge commits, each changed file's parent revision is found by
 * walking ancestor changesets, and tag removal updates both DAOs.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.db.DvcsChangeSetDAO;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

/**
 * A cache for DVCS
 */
public abstract class DvcsCache<F extends DvcsRevInfo,C extends ChangeSetImpl<F>,T extends CommonStringTables> extends BaseDirInfoCache<F,C,T>
{
    /**
     * Returned by getRepositoryName; unlike context it is not final and can be replaced later
     * through setRepositoryName.
     */
    private String repositoryName;
    /**
     * Read directly only by getDefaultBranch; the other methods that need configuration go through
     * the abstract getContext instead.
     */
    private final DvcsContext context;

    protected DvcsCache(RepositoryStatus repDir, long snapshotIdx, int needInfoDbVal, InfinityDbHandle indexDb, LuceneConnection<LuceneIndexes> luceneDbExt, T stringTables, LicenseEnforcer licenseEnforcer, IndexingContext indexingContext, String repositoryName, DvcsContext context)
    {
        super(repDir, snapshotIdx, needInfoDbVal, indexDb, luceneDbExt, stringTables, licenseEnforcer, indexingContext, true);
        this.repositoryName = repositoryName;
        this.context = context;
    }

    @Override
    public String getRepositoryName()
    {
        return repositoryName;
    }

    @Override
    public String getDefaultBranch()
    {
        return context.getMainBranchName();
    }

    /**
     * Lets you supply short commit hashes. DVCS SCMs accept them too.
     *
     * @param rkey gets the RevID integer key for the supplied RevInfoKey
     * @return The database integer id for the containing rep object, or -1 if a short hash cannot be resolved
     * @throws com.evbevex.fisheye.rep.DbException on database errors
     */
    @Override
    public int getRevId(RevInfoKey rkey) throws DbException
    {
        // Starts as the caller's key and is replaced only when the revision string is shorter than
        // a full 40-character hash, so null keys, null revisions and full hashes reach the base
        // lookup unchanged.
        RevInfoKey longKey = rkey;
        if (rkey != null && rkey.getRev() != null && rkey.getRev().length() < 40)
        {
            final String longHash = getLongHash(rkey.getRev());
            if (longHash == null)
            {
                // An abbreviated hash that matches no stored commit gives -1, which
                // getFileRevision(RevInfoKey) treats as not found.
                return -1;
            }
            else
            {
                // Keeps the path and swaps only the revision, e.g. key (path, "3f2a1c") becomes
                // (path, full hash of the first commit the DAO matches).
                longKey = new RevInfoKey(rkey.getPath(), longHash);
            }
        }

        return super.getRevId(longKey);
    }

    @Override
    public boolean isFile(Path path) throws DbException {
        // the root is never a file; otherwise check the type of the latest revision (1 = file)
        if (path != null && !path.isRoot())
        {
            DvcsRevInfoDAO<F,T> dao = getFileRevisionDAO();
            int revid = dao.getLatestPathRevid(path);
            // A revid of -1 means the path has no stored revision, and the short-circuit skips the
            // type lookup for it.
            return revid != -1 && dao.getFileType(revid) == 1;
        }
        return false;
    }

    public void setRepositoryName(String repositoryName)
    {
        this.repositoryName = repositoryName;
    }

    /**
     * @see BaseDirInfoCache#getTextRevision(RevInfoKey, OutputStream, String, String)
     *
     * DVCS implementations simply forward the call to getBinaryRevision(RevInfoKey,OutputStream)
     */
    @Override
    public void getTextRevision(RevInfoKey infoKey, OutputStream out, String format, String encoding) throws IOException, DbException
    {
        getBinaryRevision(infoKey, out);
    }

    public String getFirstMatchingHashExpansion(String commitHash) throws DbException
    {
        // Returns the first commit the changeset DAO reports for a possibly abbreviated hash; when
        // several commits share the prefix, which one wins depends on the DAO's order, and no
        // match gives null rather than an exception.
        DvcsChangeSetDAO<F,C,T> csDAO = getChangeSetDAO();
        List<String> commits = csDAO.resolveCommit(commitHash);
        if (!commits.isEmpty())
        {
            return commits.get(0);
        }

        Logs.APP_LOG.debug("getFirstMatchingHashExpansion: Could not resolve commit hash: " + commitHash + ". Returning null.");
        return null;
    }

    @Override
    public Charset getTextEncoding(RevInfoKey rkey) throws DbException
    {
        // DVCS implementations allow you to specify an encoding in the backend repository config.
        return getContext().getScmConfig().getEncoding();
    }

    @Override
    public F getFileRevision(int rkey) throws DbException
    {
        return getFileRevision(rkey, false);
    }

    @Override
    public F getFileRevision(int rkey, boolean isLocked) throws DbException
    {
        // The isLocked flag picks loadLazy over load; the cast to F is unchecked.
        return isLocked ? (F) getFileRevisionDAO().loadLazy(rkey) : (F) getFileRevisionDAO().load(rkey);
    }

    @Override
    public F getFileRevision(RevInfoKey rkey) throws DbException
    {
        // Goes through getRevId so abbreviated hashes work; -1 here covers both an unresolvable
        // short hash and a -1 from the base lookup.
        int rid = getRevId(rkey);
        if (rid == -1)
        {
            Logs.APP_LOG.debug("Unable to find revision for " + rkey);
            return null;
        }
        return getFileRevision(rid);
    }

    public F getAncestorAtRevision(F revInfo, String revision) throws DbException
    {
        return getFileRevisionDAO().getAncestorAtRevision(revInfo, revision);
    }

    /**
     * Begin {{{ Change set query methods }}}
     */
    @Override
    public C getChangeSet(String commitHash) throws DbException
    {
        DvcsChangeSetDAO<F,C, T> dao = getChangeSetDAO();
        // Full hashes pass through unchanged; an abbreviation that matches nothing yields null and
        // the method returns null without calling load.
        String commit = getLongHash(commitHash);
        if(commit == null)
        {
            return null;
        }
        return dao.load(commit);
    }

    @Override
    public boolean existsChangeSet(String commitHash) throws DbException
    {
        String longHash = getLongHash(commitHash);
        // The short-circuit means the base existence check only ever receives an expanded hash.
        return longHash != null && super.existsChangeSet(longHash);
    }

    @Override
    public String getChangeSetId(int revid) throws DbException
    {
        return getFileRevisionDAO().getDisplayRevision(revid);
    }

    /**
     * All queries for history delegate to the DVCSRevInfoDAO by default.
     */
    @Override
    public FileHistory getFullFileHistory(Path path, boolean dolock) throws DbException
    {
        return getFileHistory(path);
    }

    @Override
    public FileHistory getFileHistory(Path path, boolean dolock) throws DbException
    {
        DvcsRevInfoDAO<F,T> dao = getFileRevisionDAO();
        // Maps each commit hash that touched the path to its file revision id; only the ids are
        // used below.
        Map<String, Integer> commits = dao.getPathRevisions(path);

        // Keys are revision dates, so iteration runs oldest to newest, and revisions sharing a
        // date are ordered by FileRevision's natural ordering; being a sorted set per key,
        // revisions that compare equal on one date collapse into one. DvcsFileHistory relies on
        // this order for its oldest-first scans.
        TreeMultimap<Long, FileRevision> history = TreeMultimap.create();
        for (Map.Entry<String,Integer> entry : commits.entrySet())
        {
            Integer revid = entry.getValue();
            FileRevision rev = dao.load(revid);
            history.put(rev.getDate(), rev);
        }

        return new DvcsFileHistory(this, path, history);
    }

    @Override
    public List<String> getSimilarChangeSetIds(final String csid) throws DbException {
        return Collections.emptyList();
    }

    @Override
    public List<String> findSimilarPartialChangeSetIds(String partialChangeSetId) throws DbException {
        return Collections.emptyList();
    }

    @Override
    public String getImpliedBranch(Path p) {
        return null;
    }

    @Override
    public CommonRevInfoDAO getCommonRevInfoDAO()
    {
        return getFileRevisionDAO().getCommonRevInfoDAO();
    }

    @Override
    public F getLatestFileRevision(Path p) throws DbException
    {
        DvcsRevInfoDAO<F,T> dao = getFileRevisionDAO();
        // A revid of -1 means no revision is stored for the path, which yields null.
        int revid = dao.getLatestPathRevid(p);
        if (revid != -1)
        {
            return getFileRevision(revid);
        }
        return null;
    }

    @Override
    public abstract DvcsRevInfoDAO<F, T> getFileRevisionDAO();


    @Override
    public FileRevision findFileRevision(Path path, final String repRevision) throws DbException
    {
        // an empty revision never resolves to a file revision
        if(StringUtils.isEmpty(repRevision))
        {
            return null;
        }
        String fileRevision = null;
        // "HEAD" is replaced by the configured main branch name before either lookup, so both the
        // base lookup and the manifest fallback receive that name.
        if("HEAD".equals(repRevision))
        {
            fileRevision = getContext().getMainBranchName();
        }
        else
        {
            fileRevision = repRevision;
        }

        FileRevision theFileRev= super.findFileRevision(path, fileRevision);
        if(theFileRev == null)
        {
            // fall back to looking the path up in the changeset's manifest
            theFileRev = getFileRevisionAtManifest(path, fileRevision);
        }
        return theFileRev;

    }

    protected FileRevision getFileRevisionAtManifest(final Path path, final String csid)
    {
        // Returns null unless csid expands to a full hash for which a changeset exists; only then
        // is the manifest loaded.
        String longHash = getLongHash(csid);
        if (longHash == null || getChangeSet(longHash) == null)
        {
            // does not exist
            return null;
        }
        Manifest<F> manifest = getManifest(longHash);

        // Pick the newest FileRevision with this path from the manifest.
        final AtomicReference<FileRevision> newest = new AtomicReference<FileRevision>();
        manifest.visitFileRevisions(new Visitor<F>()
        {
            @Override
            public void visit(F fileRevision)
            {
                if (fileRevision.getPath().equals(path))
                {
                    // The first matching revision is taken outright; afterwards a positive compare
                    // means the held revision sorts after the candidate in newest-first order, so
                    // the newer candidate replaces it.
                    if (newest.get() == null || FileRevision.NEWEST_FIRST_COMPARATOR.compare(newest.get(), fileRevision) > 0)
                    {
                        newest.set(fileRevision);
                    }
                }
            }
        });

        return newest.get();
    }

    @Override
    public abstract DvcsChangeSetDAO<F,C, T> getChangeSetDAO();

    protected abstract DvcsContext getContext();

    protected String getLongHash(String commitHash) throws DbException
    {
        if(commitHash == null)
        {
            Logs.APP_LOG.debug("getLongHash: Illegal argument: null");
            return null;
        }

        // Shorter than 40 characters is treated as an abbreviation and expanded via the DAO; 40 or
        // more is returned as-is without checking that the commit exists.
        if (commitHash.length() < 40)
        {
            return getFirstMatchingHashExpansion(commitHash);
        }
        else
        {
            return commitHash;
        }
    }

    /**
     * @deprecated use getChangeSetDAO().getChangeSetIds() to load commits -- this method loads the entire list of changeset ids
     */
    @Deprecated
    public List<String> getCommitList() throws DbException
    {
        return getChangeSetDAO().getChangeSetIds();
    }

    public void pruneDeletedTags(Set<Tag> currentTags) throws DvcsProcessException
    {
        try
        {
            final Set<Tag> allTags = getChangeSetDAO().getAllTags();
            // Stored tags minus those still present are the deleted ones; e.g. stored {v1, v2, v3}
            // with current {v1, v3} leaves {v2} to remove. removeAll acts on the set object the
            // DAO returned.
            allTags.removeAll(currentTags);
            for (Tag tag : allTags)
            {
                removeTag(tag);
            }
        }
        catch (DbException e)
        {
            // Wrapping keeps the DbException as the cause while giving callers the processing
            // exception type.
            throw new DvcsProcessException("Error while processing deleted tags", e);
        }
    }

    public void removeTag(Tag tag) throws DbException
    {
        // The tag is removed by name from the file revision records first, then the tag entry
        // itself from the changeset store.
        getFileRevisionDAO().removeTag(tag.getName());
        getChangeSetDAO().removeTag(tag);
    }

    public void applyTag(Tag t) throws DvcsProcessException, DbException
    {
        getChangeSetDAO().addTag(t);
    }

    /**
     * Returns the manifest of file revisions at the given changeset.
     */
    public abstract com.evbevex.fisheye.rep.Manifest<F> getManifest(String csid) throws DbException;

    public void rebuildHeadsOnBranch(Branch btip) throws DbException
    {
        // The manifest at the branch's latest changeset is handed to the DAO, which rebuilds that
        // branch's head markers from it.
        com.evbevex.fisheye.rep.Manifest<F> mf = getManifest(btip.getLatestChangeSetId());
        getFileRevisionDAO().rebuildHeadsMarkersForBranch(btip.getName(), mf);
    }

    // reimplement getFileRevisionParentAt if it is more efficient for the DVCS type.
    protected List<F> getFileRevisionParentAt(List<String> revid, List<F> fileRevisions) throws DbException
    {
        // Initialize index
        ListMultimap<Integer, Integer> unresolvedParents = ArrayListMultimap.create();
        // Maps a child file revision's revid to the parent revision found for it; the returned
        // list is built from it in input order.
        Map<Integer, F> result = new HashMap<Integer, F>();

        // Index by parents
        for (F rev : fileRevisions)
        {
            // Revisions without an ancestor link are never indexed, so they get no parent and end
            // up as null in the output.
            if(rev.getAncestorLink() != null)
            {
                // retain the whole set of parents for each revid which will be matched
                // against a list of FileRevision entities in a ChangeSetImpl
                unresolvedParents.putAll(rev.getRevID(), rev.getAncestorLink().getRevids());
            }
        }

        // Traverse ancestors and match
        GraphIterator<C> it = getChangeSetDAO().iterateAncestors(revid);
        // Ancestor changesets are visited in the iterator's order starting from the given
        // changeset ids, and the walk stops once every child has a parent. The first changeset
        // holding any of a child's ancestor revids wins: for ancestor revids {17, 42}, if the
        // first visited changeset holds 42, that revision is taken and 17 is never sought.
        while (it.hasNext() && !unresolvedParents.isEmpty())
        {
            C cs = it.next();

            // Check every parent based on the parent map
            for (final Iterator<Map.Entry<Integer, Collection<Integer>>> entryIt = unresolvedParents.asMap().entrySet().iterator(); entryIt.hasNext();)
            {
                final Map.Entry<Integer, Collection<Integer>> entry = entryIt.next();
                F match = (F) cs.searchRevisions(new Predicate<FileRevision>()
                {
                    @Override
                    public boolean apply(FileRevision csFileRev)
                    {
                        // A changeset revision matches when its revid is among all ancestor revids
                        // recorded for this child.
                        return entry.getValue().contains(csFileRev.getRevID());
                    }
                });

                // If found, resolve and remove from unresolved parents
                if (match != null)
                {
                    result.put(entry.getKey(), match);
                    // Removing through the entry-set iterator deletes the key from the multimap
                    // itself, avoiding a concurrent modification error and letting the isEmpty
                    // check end the walk.
                    entryIt.remove();
                }
            }
        }

        // Merge results into the list
        final List<F> parents = new ArrayList<F>(fileRevisions.size());
        for (F fileRev : fileRevisions)
        {
            // The output is index-aligned with fileRevisions; an unresolved revision contributes
            // null, and duplicate revids share one result.
            parents.add(result.get(fileRev.getRevID()));
        }
        
        return parents;
    }

    @Override
    public List<ChangesetRevision> getChangesetRevisions(ChangeSet cs, List<FileRevision> revisions)
    {
        // More than one parent marks a merge commit; single-parent and root commits go to the base
        // implementation.
        if (cs.getParents().size() > 1) {
            // merge commit
            Timer timer = new Timer("retrieving revisions from parent0 for a merge commit");

            // for a merge commit, query each file's ancestor revision among the merged parents
            final List<F> fRevs = new ArrayList<F>();
            for (FileRevision r : revisions) {
                fRevs.add((F) r);
            }
            // The merge's parent changeset ids start the ancestor walk, and the returned list
            // lines up index by index with revisions.
            final List<F> diffRevisions = getFileRevisionParentAt(cs.getParents(), fRevs);
            timer.end("done");

            List<ChangesetRevision> csRevisions = new ArrayList<ChangesetRevision>(revisions.size());
            for (int i = 0; i < revisions.size(); i++) {
                // A null parent is expected for a revision with no ancestor link, so only a
                // missing parent for a linked revision is logged.
                if(diffRevisions.get(i) == null && revisions.get(i).getAncestorLink() != null) {
                    Logs.APP_LOG.warn("Could not determine parent for "+revisions.get(i).getRevInfoKey());
                }
                // Each revision is paired with its resolved parent, which may be null.
                csRevisions.add(new ChangesetRevision(
                        revisions.get(i),
                        diffRevisions.get(i))
                );
            }
            return csRevisions;
        } else {
            return super.getChangesetRevisions(cs, revisions);
        }
    }
}
