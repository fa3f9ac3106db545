/*
 * Abstract base for a repository's revision cache: it answers questions about file revisions,
 * changesets, branches, tags, authors, blame and path roots from a database handle, Lucene
 * connections and string tables handed in at construction, and keeps scan bookkeeping as named
 * long properties. Subclasses supply the changeset and file-revision DAOs and the other
 * repository-specific lookups it calls, such as case sensitivity, file listing and latest
 * revisions. Most directory, branch and tag lookups build Query3 trees through CommonQuery3Helper
 * and walk the matching revision ids, loading each revision lazily. Writes reach disk through
 * commit, which stamps the last-modified property first, while withDbWriteLock runs a unit of work
 * under a priority lock and then commits it or rolls it back. Listeners added with addListener are
 * notified through the event multicaster.
 */
package com.evbevex.fisheye.cache;

import com.atlassian.fecru.locks.PriorityLock;
import com.atlassian.fecru.locks.TwoLevelPriorityLock;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.db.BranchDAO;
import com.atlassian.fisheye.db.CommonBranchDAO;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.csindex.RecentChangesSearcher2;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.NotQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.Query3Params;
import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.io.Utf16ERandomAccessIoStream;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;
import com.evbevex.fisheye.rep.impl.TagTreeVisitor;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public abstract class BaseRevisionCache<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables> implements InternalRevisionCache<C>
{
    /**
     * Registered cache listeners; every read and write of this list happens while holding the
     * list's own monitor.
     */
    private final List<CacheListener> listeners = new LinkedList<CacheListener>();

    private final CommonUtilDAO utilDAO;

    private final long cacheSerialNumber;

    private final InfinityDbHandle dbh;

    private final T stringTables;

    private final LuceneConnection<LuceneIndexes> luceneConnection;

    private final LicenseEnforcer licenseEnforcer;

    private final CrossRepLuceneIndex crossRepoIndex;

    private final RevisionCache.CacheListener eventMulticaster;

    private final BranchDAO branchDAO;

    /**
     * Not final: setVersion can replace the value given at construction.
     */
    private int version;

    /** Taken around each unit of database work done through withDbWriteLock; waiting work of higher priority goes first. */
    private final PriorityLock dbWriteLock = new TwoLevelPriorityLock();

    /**
     * Builds the branch and property DAOs from the same handle and string tables, so they see the
     * same database as the rest of the cache.
     */
    protected BaseRevisionCache(long cacheSerial, int version, InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection,
            T stringTables, LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepoIndex)
    {
        this.cacheSerialNumber = cacheSerial;
        this.version = version;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.luceneConnection = luceneConnection;
        this.crossRepoIndex = crossRepoIndex;
        utilDAO = new CommonUtilDAO(dbh, stringTables);
        this.branchDAO = new CommonBranchDAO(dbh, stringTables);
        this.licenseEnforcer = licenseEnforcer;
        // Notifies each registered listener in registration order while holding the listeners
        // monitor, so an addListener on another thread waits until the notification pass ends.
        eventMulticaster = new CacheListener() {
            public void cacheUpdated()
            {
                synchronized (listeners)
                {
                    for (CacheListener listener : listeners)
                    {
                        listener.cacheUpdated();
                    }
                }
            }
        };
    }

    /**
     * Takes the cross-repository index from the indexing context and otherwise delegates to the
     * main constructor.
     */
    protected BaseRevisionCache(RepositoryStatus status, long cacheSerial, int version, InfinityDbHandle dbh,
            LuceneConnection<LuceneIndexes> luceneConnection, T stringTables, LicenseEnforcer licenseEnforcer,
            IndexingContext indexingContext)
    {
        this(cacheSerial, version, dbh, luceneConnection, stringTables, licenseEnforcer, indexingContext.getCrossRepLuceneIndex());
    }

    public abstract ChangeSetDAO<F, C> getChangeSetDAO();

    public abstract FileRevisionDAO<F> getFileRevisionDAO();

    public  BranchDAO getBranchDAO()
    {
        return branchDAO;
    }

    public LicenseEnforcer getLicenseEnforcer()
    {
        return licenseEnforcer;
    }

    public void addListener(CacheListener l)
    {
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    /**
     * Does nothing unless the handle is open and has uncommitted changes; in that case the
     * last-modified property is written first, so the new timestamp is part of the same commit.
     */
    public void commit() throws DbException
    {
        try
        {
            if (this.dbh.isOpen() && this.dbh.isDirty())
            {
                touchLastModifiedDate();
                this.dbh.commit();
            }
        }
        catch (IOException e)
        {
            // IOException from the handle is wrapped so callers deal only with DbException.
            throw new DbException(e);
        }
    }

    /**
     * Discards uncommitted changes, and only when the handle is open and dirty.
     */
    public void rollback() throws DbException
    {
        try
        {
            if (this.dbh.isOpen() && this.dbh.isDirty())
            {
                this.dbh.rollback();
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Writes the revision's bytes into a temporary file owned by the current thread's Disposer, so
     * the caller does not delete it; the stream is closed in the finally block even when the write
     * fails.
     */
    public File getBinaryRevision(RevInfoKey key) throws IOException, DbException
    {
        Disposer disposer = Disposer.threadInstance();
        File tmpFile = disposer.newDisposedTmpFile();
        OutputStream out = null;
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            getBinaryRevision(key, out);
        }
        finally
        {
            IOHelper.close(out);
        }
        return tmpFile;
    }

    /**
     * Produces a line reader over the revision's text converted to UTF-16LE. The raw text goes
     * first into a plain temp file, which is deleted in the finally block whether or not the
     * conversion works; the converted copy lives in a Disposer-owned file, and the reader is
     * registered with the same Disposer so both are cleaned up together.
     */
    public StreamIndexedLineReader getUnicodeTextRevision(FileRevision rev, String kopt, String symrev) throws IOException, DbException
    {
        Disposer disposer = Disposer.threadInstance();
        File unicodeFile = disposer.newDisposedTmpFile();
        File tmp2 = File.createTempFile("fisheye", null);
        try
        {
            OutputStream out2 = null;
            try
            {
                out2 = new BufferedOutputStream(new FileOutputStream(tmp2));
                getTextRevision(rev.getRevInfoKey(), out2, kopt, symrev);
            }
            finally
            {
                IOHelper.close(out2);
            }
            // Source encoding comes from the stored encoding of this revision, so each revision is
            // decoded with its own charset before being re-encoded.
            IOHelper.translateEncodings(tmp2, getTextEncoding(rev.getRevInfoKey()).name(), unicodeFile, Utf16ERandomAccessIoStream.UTF_16LE);
        }
        finally
        {
            tmp2.delete();
        }
        BufferedRandomAccessInputStream ris = new BufferedRandomAccessInputStream(unicodeFile);
        // Label of the form type:name:path, handed to the reader to identify the file in its
        // messages.
        String pathDebugStr = String.format("%s:%s:%s", getRepositoryType(), getRepositoryName(), rev.getPath());
        StreamIndexedLineReader reader = new StreamIndexedLineReader(new Utf16ERandomAccessIoStream(ris), pathDebugStr);
        disposer.add(reader);
        return reader;
    }

    public long getCacheSerialNumber()
    {
        return cacheSerialNumber;
    }

    public InfinityDbHandle getInfDb()
    {
        return dbh;
    }

    public LuceneConnection<LuceneIndexes> getLuceneConnection()
    {
        return luceneConnection;
    }

    /**
     * Case sensitivity of the match follows isCaseSensitive() of the concrete cache.
     */
    protected AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical)
    {
        return CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, isCaseSensitive());
    }

    protected AndQuery3 findRevisionsUnderDirAndBranchQuery3(Path dir, String branch, boolean findLogical)
    {
        return CommonQuery3Helper.findRevisionsUnderDirAndBranchAndQuery3(dir, branch, isCaseSensitive());
    }

    public FileHistory getFileHistory(Path lpath) throws DbException
    {
        return getFileHistory(lpath, false);
    }

    public FileHistory getFullFileHistory(Path lpath) throws DbException
    {
        return getFullFileHistory(lpath, false);
    }

    public CacheListener getEventMulticaster()
    {
        return eventMulticaster;
    }

    /**
     * Collects branch names from three entity classes (modified on, unmodified on, and branch
     * point on a branch) into one TreeSet, so the list comes back sorted and without duplicates
     * even when a branch appears in more than one class.
     */
    public List<String> findBranches(Path lpath) throws DbException
    {
        Set<String> result = new TreeSet<String>();
        findMatchingStringTerms(lpath, null, true, CommonSchema.E_MOD_ON_BRANCH_TO_REVID, result);
        findMatchingStringTerms(lpath, null, true, CommonSchema.E_UNMOD_ON_BRANCH_TO_REVID, result);
        findMatchingStringTerms(lpath, null, true, CommonSchema.E_BP_ON_BRANCH_TO_REVID, result);
        return new ArrayList<String>(result);
    }

    public Set<Tag> getAllTags() throws DbException
    {
        return getChangeSetDAO().getAllTags();
    }

    public Tag getTag(String tagName)
    {
        return getChangeSetDAO().getTag(tagName);
    }

    public Set<String> getAllBranches() throws DbException
    {
        Set<Branch> branches = getBranchDAO().loadAll();
        Set<String> branchNames = new HashSet<String>();
        for (Branch branch : branches)
        {
            branchNames.add(branch.getName());
        }
        return branchNames;
    }

    /**
     * Results keep the order they are visited in; this method does no sorting or de-duplication of
     * its own.
     */
    public List<String> findAuthors(Path lpath) throws DbException
    {
        List<String> result = new LinkedList<String>();
        findMatchingStringTerms(lpath, null, false, CommonSchema.E_AUTHOR_TO_REVID, result);
        return result;
    }

    public List<String> findAuthors(Path lpath, String branch) throws DbException
    {
        List<String> result = new LinkedList<String>();
        findMatchingStringTerms(lpath, branch, false, CommonSchema.E_AUTHOR_TO_REVID, result);
        return result;
    }

    public Map<String, ChangeSet> findLatestChangesByAuthor(Path path, Collection<String> committers) throws DbException
    {
        // Direction 0 asks the searcher for the newest matching changeset;
        // findEarliestChangesByAuthor passes 1 for the oldest.
        return findChangesByAuthor(path, 0, committers);
    }

    public ChangeSet findLatestChangesetForCommitter(String committer) throws DbException
    {
        return findBorderChangesetForCommitter(committer, 0);
    }

    public ChangeSet findEarliestChangesetForCommitter(String committer) throws DbException
    {
        return findBorderChangesetForCommitter(committer, 1);
    }

    /**
     * Returns the single newest (direction 0) or oldest (direction 1) changeset with the committer
     * as a compulsory match, or null when there is none.
     */
    private ChangeSet findBorderChangesetForCommitter(String committer, int direction) throws DbException
    {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setCompulsoryCommitter(committer);
        params.setSearchDirection(direction);
        return findAChangeset(params);
    }

    /**
     * Newest changeset touching the path, or null if the search finds nothing.
     */
    public ChangeSet findLatestChangeset(Path path) throws DbException
    {
        RecentChangesParams2 params = new RecentChangesParams2();
        params.setSearchDirection(0);
        params.setBasePath(path);
        return findAChangeset(params);
    }

    /**
     * Runs the same search as findRecentChangeSets and keeps only the ids, in the same order.
     */
    public List<String> findRecentChangeSetIds(RecentChangesParams2 params) throws DbException
    {
        List<ChangeSet> changesets = findRecentChangeSets(params);
        List<String> results = new ArrayList<String>(changesets.size());
        for (ChangeSet cs : changesets)
        {
            results.add(cs.getId());
        }
        return results;
    }

    public List<ChangeSet> findRecentChangeSets(RecentChangesParams2 params) throws DbException
    {
        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);
        return searcher.findRecentChangeSets(params);
    }

    /**
     * Caps the search at one result by changing the passed params object, then returns that
     * changeset or null when the list is empty.
     */
    private ChangeSet findAChangeset(RecentChangesParams2 params) throws DbException
    {
        params.setMaxReturn(1);
        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);
        List<ChangeSet> changesets = searcher.findRecentChangeSets(params);
        return changesets.isEmpty() ? null : changesets.get(0);
    }

    /**
     * Chooses the revision filter from which names are non-empty. For example branch "main" with
     * tag "" gives head-on-branch "main"; both set gives tag AND head-on-branch; both empty gives
     * head revisions on any branch. Null and empty strings count the same.
     */
    protected Query3 getBranchOrTagConstraintQuery3(String branchName, String tagName)
    {
        boolean filterByBranch = StringUtils.isNotEmpty(branchName);
        boolean filterByTag = StringUtils.isNotEmpty(tagName);

        if (filterByBranch && filterByTag) {
            // Join tag and branch constraints with "ands"
            return new AndQuery3().addClause(CommonQuery3Helper.atTagQuery3(tagName)).addClause(CommonQuery3Helper.headOnBranchQuery3(branchName));
        } else if (filterByTag) {
            return CommonQuery3Helper.atTagQuery3(tagName);
        } else if (filterByBranch) {
            return CommonQuery3Helper.headOnBranchQuery3(branchName);
        } else {
            return CommonQuery3Helper.headOnAnyBranchQuery3();
        }
    }

    /**
     * False in this base class; a subclass that supports logical paths returns true.
     */
    protected boolean isLogicalPathsSupported() {
        return false;
    }

    /**
     * The directory is empty when no revision under it is both not deleted and matched by the
     * branch/tag filter. For example a directory whose only file was deleted at the head of branch
     * "main" gives true for branch "main".
     */
    public boolean isEmptyOfFiles(Path path, String branchName, String tagName) throws DbException
    {
        long t1 = System.currentTimeMillis();
        try
        {
            _ItemSpace db = getInfDb().get();


            AndQuery3 bq2 = findRevisionsUnderDirQuery3(path, false);

            AndQuery3 query = new AndQuery3();
            query.addClause(new NotQuery3(CommonQuery3Helper.findDeletedRevisionsQuery3()));
            query.addClause(getBranchOrTagConstraintQuery3(branchName, tagName));
            // Nested into the directory query so all three conditions must hold together.
            bq2.addClause(query);

            // existAny can stop at the first match, so the check does not walk every revision.
            return !bq2.existAny(new Query3Params(db, getStringTables()));
        }
        finally
        {
            // Timing is logged in finally, so a failed check is timed too.
            if (Logs.PERF_LOG.isDebugEnabled())
            {
                long t2 = System.currentTimeMillis();
                Logs.PERF_LOG.debug("isempty check for /" + path + " in " + (t2 - t1) + "ms");
            }
        }
    }

    /**
     * Lists the files under the directory and visits the latest revision of each; files without a
     * latest revision are skipped by visitHeadRevisionsAtPath.
     */
    public void visitHeadRevisionsInDirectory(Path path, Visitor<FileRevision> revVisitor) throws DbException
    {
        for (Path p : listFiles(path))
        {
            visitHeadRevisionsAtPath(p, revVisitor);
        }
    }

    /**
     * Unlike the method above, this one finds head revisions on the branch with a single query
     * instead of one lookup per file.
     */
    public void visitHeadRevisionsOnBranchInDirectory(Path path, String branch, Visitor<FileRevision> revVisitor)
            throws DbException
    {
        AndQuery3 query = CommonQuery3Helper.findHeadRevisionsInDirAndBranchAndQuery3(path, branch, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    public void visitRevisionsAtBranchPoint(String branch, Visitor<FileRevision> revVisitor) throws DbException
    {
        Query3 query = CommonQuery3Helper.branchPointQuery3(branch);
        visitFileRevisionQueryResults(revVisitor, query);
    }

    public void visitRevisionsForTagInDirectory(Path path, String tag, Visitor<FileRevision> revVisitor)
            throws DbException
    {
        AndQuery3 query = CommonQuery3Helper.findRevisionsInDirAndTagAndQuery3(path, tag, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    /**
     * Visits at most one revision, and nothing when the path has no latest revision.
     */
    public void visitHeadRevisionsAtPath(Path path, Visitor<FileRevision> revisionVisitor)
            throws DbException
    {
        FileRevision fr = getLatestFileRevision(path);
        if (fr != null) {
            revisionVisitor.visit(fr);
        }
    }

    public void visitHeadRevisionsOnTagAtPath(Path path, String tag, Visitor<FileRevision> revVisitor)
    throws DbException
    {
        AndQuery3 query = CommonQuery3Helper.findRevisionsAtPathAndTagQuery3(path, tag, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    public void visitHeadRevisionsOnBranchAtPath(Path path, String branch, Visitor<FileRevision> revVisitor)
            throws DbException
    {
        AndQuery3 query = CommonQuery3Helper.findHeadRevisionsAtPathAndBranchQuery3(path, branch, isCaseSensitive());
        visitFileRevisionQueryResults(revVisitor, query);
    }

    /**
     * Returns an empty list early when the path has no revisions, so the DAO filter and ordering
     * are not run; otherwise keeps only head revisions and orders them through orderRevisions.
     */
    public List<Integer> getHeadRevisions(Path path, boolean isLogicalPath) throws DbException
    {
        Set<Integer> revIds = getRevisionIds(path, isLogicalPath);
        if (revIds.size() <= 0)
        {
            return Collections.emptyList();
        }
        Set<Integer> headRevIds = getCommonRevInfoDAO().filterHeadRevisions(revIds);
        return orderRevisions(headRevIds);
    }

    /**
     * Passes true to the DAO's ordering; subclasses may override to order ids another way.
     */
    protected List<Integer> orderRevisions(Iterable<Integer> headRevIds) throws DbException
    {
        return getCommonRevInfoDAO().orderRevisions(headRevIds, true);
    }

    /**
     * The DAO map's values are the revision ids; copying them into a set removes any id that
     * appears under more than one key. isLogicalPath is not consulted in this base version.
     */
    protected Set<Integer> getRevisionIds(Path path, boolean isLogicalPath) throws DbException
    {
        Map<String, Integer> mapRevIds = getCommonRevInfoDAO().getPathRevisions(path);
        return new HashSet<Integer>(mapRevIds.values());
    }

    /**
     * Evaluates the query against the current database and walks its result items, reading the
     * first long of each as a revision id and loading that revision lazily. Ids whose load returns
     * null are skipped, IOException is wrapped as DbException, and the allocated _Cu is disposed
     * in finally even on failure.
     */
    private void visitFileRevisionQueryResults(Visitor<FileRevision> revVisitor, Query3 query)
            throws DbException
    {
        _Cu cu = null;
        try
        {
            _ItemSpace result = query.asItemSpace(new Query3Params(dbh.get(), stringTables));
            cu = _Cu.alloc();
            while (result.next(cu))
            {
                // Revision ids are ints, so the stored long is narrowed to int.
                int revid = (int) cu.longAt(0);
                FileRevision revInfo = getFileRevisionDAO().loadLazy(revid);
                if (revInfo != null)
                {
                    revVisitor.visit(revInfo);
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
        }
    }

    public LuceneConnection<CrossRepLuceneIndexes> getCrossRepLuceneConnection()
    {
        return crossRepoIndex.getConnection();
    }

    public CrossRepLuceneIndex getCrossRepoIndex()
    {
        return crossRepoIndex;
    }

    /**
     * Runs one search per committer, each limited to a single changeset under the path, reusing
     * one searcher. Committers with no match are left out of the map instead of mapping to null;
     * for committers a and b where only a has changes, the map holds just a.
     */
    private Map<String, ChangeSet> findChangesByAuthor(Path path, int direction,
            Collection<String> committers) throws DbException
    {
        Map<String, ChangeSet> authorLatestCommitMap = new HashMap<String, ChangeSet>();
        RecentChangesSearcher2 searcher = new RecentChangesSearcher2(this);
        for (String author : committers)
        {
            RecentChangesParams2 params = new RecentChangesParams2();
            params.setMaxReturn(1);
            params.addAnyCommiter(author);
            params.setBasePath(path);
            params.setSearchDirection(direction);
            List<ChangeSet> cs = searcher.findRecentChangeSets(params);
            if (!cs.isEmpty())
            {
                authorLatestCommitMap.put(author, cs.get(0));
            }
        }
        return authorLatestCommitMap;
    }

    public Map<String, ChangeSet> findEarliestChangesByAuthor(Path path, Collection<String> committers) throws DbException
    {
        return findChangesByAuthor(path, 1, committers);
    }

    /**
     * Adds every visited term to the result and returns true from the visitor each time, so no
     * term ends the walk early; the collection type chosen by the caller decides order and
     * duplicates.
     */
    private void findMatchingStringTerms(Path lpath, String branch, boolean findLogical, _EntityClass entity, final Collection<String> result)
            throws DbException
    {
        visitMatchingStringTerms(lpath, branch, findLogical, entity, new CommonQuery3Helper.StringVisitor()
        {
            public boolean visit(String term)
            {
                result.add(term);
                return true;
            }
        });
    }


    /**
     * Picks one of four queries: a directory or a single path, each with or without a branch
     * filter (null and empty branch count the same). For example a file path with branch "main"
     * uses the path-and-branch query. Terms of the given entity class attached to the matching
     * revisions are then passed to the visitor.
     */
    private void visitMatchingStringTerms(Path path, String branch, boolean findLogical, _EntityClass entity, CommonQuery3Helper.StringVisitor v) throws DbException
    {
        long t0 = System.currentTimeMillis();
        Query3 q;

        if (isDir(path))
        {
            if (StringUtil.nullOrEmpty(branch))
            {
                q = findRevisionsUnderDirQuery3(path, findLogical);
            }
            else
            {
                q = findRevisionsUnderDirAndBranchQuery3(path, branch, findLogical);
            }
        }
        else
        {
            if (StringUtil.nullOrEmpty(branch))
            {
                q = CommonQuery3Helper.findRevisionsAtPathQuery3(path, isCaseSensitive());
            }
            else
            {
                q = CommonQuery3Helper.findRevisionsAtPathBranchQuery3(path, branch, isCaseSensitive());
            }
        }
        CommonQuery3Helper.visitMatchingStringTerms(dbh.get(), stringTables, q, entity, v);

        if (Logs.PERF_LOG.isDebugEnabled())
        {
            long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.debug("findMatching " + entity + " for /" + path + (findLogical ? " logically" : "") + " computed in " + (t1 - t0) + "ms");
        }
    }

    /**
     * Same directory query as for string terms, but returns the matching numeric ids of the entity
     * class; elapsed time goes to the performance log only when its debug level is on.
     */
    public Set<Long> findMatchingIds(Path dir, boolean findLogical, _EntityClass entity) throws DbException
    {
        long t0 = System.currentTimeMillis();
        Query3 q = findRevisionsUnderDirQuery3(dir, findLogical);
        Set<Long> matches = CommonQuery3Helper.findMatchingIds(dbh.get(), stringTables, q, entity);
        if (Logs.PERF_LOG.isDebugEnabled())
        {
            long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.debug("findMatchingIds " + entity + " for /" + dir + (findLogical ? " logically" : "") + " computed in " + (t1 - t0) + "ms");
        }
        return matches;
    }

    /**
     * A new DAO is built per call with the cache's case sensitivity, so a lookup uses the current
     * setting of isCaseSensitive().
     */
    public DirInfo findDirInfo(Path lpath) throws DbException
    {
        CommonDirInfoDAO dao = new CommonDirInfoDAO(dbh, stringTables, isCaseSensitive());
        return dao.load(lpath);
    }

    public int findLastSuccessor(int revid) throws DbException
    {
        TagTreeVisitor v = new TagTreeVisitor(dbh.get());
        return v.findLastSuccessor(revid);
    }

    /**
     * Walks the successors of the revision named by the key and gathers the changeset id of each
     * one. The LinkedHashSet keeps the first-seen order and lists a changeset once even when
     * several successor revisions belong to it.
     */
    public Collection<String> findChangesetsWithLaterRevisions(final RevInfoKey revInfoKey) throws DbException
    {
        final Set<String> results = new LinkedHashSet<String>();

        TagTreeVisitor v = new TagTreeVisitor(dbh.get());
        final CommonRevInfoDAO dao = getCommonRevInfoDAO();

        int startid = dao.getRevId(revInfoKey);
        v.visitSuccessors(startid, new TagTreeVisitor.DescendentVisitor()
        {
            public void visitDescendent(int revid) throws DbException, IOException
            {
                results.add(getChangeSetId(revid));

            }
        });
        return results;
    }


    /**
     * A is before B when a search through B's ancestors finds a key equal to A's key. Returns
     * false when either id has no key, without searching.
     */
    public boolean isBefore(int revIdA, int revIdB) throws DbException
    {
        RevInfoKey revKeyB = getKey(revIdB);
        RevInfoKey revKeyA = getKey(revIdA);
        if (revKeyB == null || revKeyA == null)
            return false;
        RevInfoKey found = searchAncestors(revKeyB, Predicates.equalTo(revKeyA));
        return found != null;
    }

    /**
     * Equal ids give false before any search; otherwise it asks whether B is before A, with the
     * arguments swapped.
     */
    public boolean isAfter(int revIdA, int revIdB) throws DbException
    {
        return (revIdA != revIdB && isBefore(revIdB, revIdA));
    }

    /**
     * Resolves the key to a revision id first; the DAO stores hunks and blame spans by id.
     */
    public List<Hunk> getHunks(RevInfoKey key) throws DbException
    {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revid = dao.getRevId(key);
        return dao.getHunks(revid);
    }

    public void setBlameSpans(RevInfoKey key, List<BlameChunk> spans) throws DbException
    {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revid = dao.getRevId(key);
        try
        {
            dao.setBlameSpans(revid, spans);
        } catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    public List<BlameChunk> getBlameSpans(RevInfoKey key) throws DbException
    {
        CommonRevInfoDAO dao = getCommonRevInfoDAO();
        int revid = dao.getRevId(key);
        return dao.getBlameSpans(revid);
    }

    /**
     * Uses stored blame spans when there are any, attaching each chunk's file revision and loading
     * each distinct revision once. For chunks on revisions 7, 9 and 7, revision 7 is loaded once
     * and reused, giving two loads. With no spans, or an empty list, the fallback decides the
     * blame.
     */
    public Blame getBlame(RevInfoKey revInfoKey) throws DbException, IOException
    {
        List<BlameChunk> blameChunks = getBlameSpans(revInfoKey);
        if (blameChunks != null && !blameChunks.isEmpty())
        {
            Map<Integer, FileRevision> revisions = new HashMap<Integer, FileRevision>();
            for (BlameChunk chunk : blameChunks)
            {
                FileRevision fr = revisions.get(chunk.getRevId());
                if (fr == null)
                {
                    fr = getFileRevision(chunk.getRevId());
                    revisions.put(chunk.getRevId(), fr);
                }
                chunk.setBlameInfo(fr);
            }
            return new Blame(blameChunks, getRepositoryName());
        }

        return getBlameFallback(revInfoKey);
    }

    public T getStringTables()
    {
        return stringTables;
    }

    /**
     * Returns -1 when the property has never been written.
     */
    public long getLastModifiedDate() throws DbException
    {
        return getScanProperty(CommonProperties.LAST_MODIFIED.value, -1);
    }

    /**
     * Called by commit before each real commit, so the stored time is the time of the latest
     * commit.
     */
    public void touchLastModifiedDate() throws DbException
    {
        setScanProperty(CommonProperties.LAST_MODIFIED.value, System.currentTimeMillis());
    }

    /**
     * A cache with no stored phase reports PROCESSING_REVISIONS; the phase is stored as its int
     * code and turned back into a state.
     */
    public IndexingState getIndexingPhase() throws DbException
    {
        long value = getScanProperty(CommonProperties.INDEXING_PHASE.value,
                IndexingState.PROCESSING_REVISIONS.infdbInt);
        return IndexingState.getState(value);
    }

    public void setIndexingPhase(IndexingState phase) throws DbException
    {
        setScanProperty(CommonProperties.INDEXING_PHASE.value, phase.infdbInt);
    }

    /**
     * The scan-property accessors synchronize on the cache instance, so property reads and writes
     * run one at a time. This monitor is separate from dbWriteLock.
     */
    public synchronized void setScanProperty(String propName, long value)
            throws DbException
    {
        utilDAO.setProperty(propName, value);
    }

    public synchronized long getScanProperty(String propName, long defaultValue)
            throws DbException
    {
        return utilDAO.getProperty(propName, defaultValue);
    }

    public synchronized boolean hasScanProperty(String propName) throws DbException
    {
        return utilDAO.hasProperty(propName);
    }

    /**
     * Defaults to 0 when the property has never been written.
     */
    public long getMetadataVersion() throws DbException
    {
        return getScanProperty(CommonProperties.QUICKSEARCH_VERSION.value, 0);
    }

    public void setMetadataVersion(long version) throws DbException
    {
        setScanProperty(CommonProperties.QUICKSEARCH_VERSION.value, version);
    }

    /**
     * True writes 1 each time. False writes 0 only when the property is absent, so an earlier 1 is
     * not reset; for example true then false leaves 1, while false on a fresh cache leaves 0.
     */
    public void setQuicksearchReslurped(boolean b) throws DbException
    {
        if (!hasScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value) && !b)
        {
            // Only set property to 0 if not already set
            setScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value, 0);
        }
        else if (b)
        {
            setScanProperty(CommonProperties.QUICKSEARCH_RESLURPED.value, 1);
        }
    }

    /**
     * Maps the list of paths to the list of computed path roots.
     *
     * @return a map containing path roots and the number of times the root was found
     */
    public Map<Path, Integer> findPathRoots(Set<Path> paths) throws IOException, DbException
    {
        return findPathRoots(paths, null);
    }
    
    /**
     * Counts how many input paths produce each root. For inputs src/A.java and src/B.java stored
     * under trunk and branches/x, each root is found twice, so trunk maps to 2 and branches/x to
     * 2. The root path itself is skipped, and the timer is passed to each per-path search.
     */
    public Map<Path,Integer> findPathRoots(Set<Path> paths, EggTimer timer) throws IOException, DbException {
        Map<Path, Integer> results = new HashMap<Path, Integer>();
        for (Path p : paths) {
            if(p.isRoot()) {
                continue;
            }
            List<Path> roots = findPathRoots(p, timer);
            for (Path path:roots) {
                int count = 0;
                // First sighting of a root starts from 0, so the stored count is 1 after the
                // increment.
                if (results.containsKey(path)) {
                    count = results.get(path);
                }
                count++;
                results.put(path, count);
            }
        }
        return results;
    }

    /**
     * Finds every stored path that ends with the given suffix and returns the part in front of it.
     * A suffix not present in the suffix table (id -1) yields an empty list at once. Stored paths
     * from which getStripTail cannot remove the suffix, returning null, are left out.
     */
    protected List<Path> findPathRoots(Path suffix, EggTimer timer) throws IOException, DbException {
        CommonRevInfoDAO revInfo = getCommonRevInfoDAO();

        _ItemSpace db = dbh.get();
        
        long suffixId = revInfo.getPathId(suffix, stringTables.suffixDB);
        if (suffixId == -1) {
            return Collections.emptyList();
        }

        List<Path> paths = new ArrayList<Path>();

        // The search key starts with the suffix-to-path entity class and the suffix id; the offset
        // marks where that prefix ends, and db.next advances from there.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_SUFFIXPATHS_TO_PATHID).append(suffixId);
        try {
            int offset = cu.length();

            while (db.next(cu, offset)) {
                // The long just after the prefix is read as a path id and resolved to its full
                // path.
                long pathId = cu.longAt(offset);
                Path p = revInfo.getPath(pathId);
                Path root = p.getStripTail(suffix, isCaseSensitive());
                if (root != null) {
                    paths.add(root);
                }
                // Checked after each stored path, so an expired timer returns the roots found so
                // far; a null timer never stops the walk.
                if (timer != null && timer.isTimeExpired()) {
                    // search expired. Return paths found so far for partial results.
                    break;
                }
            }
        } finally {
            _Cu.dispose(cu);
        }
        return paths;
    }

    public String getAuthorOfRevision(int revId) throws DbException
    {
        return getCommonRevInfoDAO().getAuthorOfRevision(revId);
    }

    public int getRevId(RevInfoKey key) throws DbException
    {
        return getCommonRevInfoDAO().getRevId(key);
    }

    public boolean existsChangeSet(String csid) throws DbException
    {
        return getChangeSetDAO().exists(csid);
    }

    /**
     * Counts from the cross-repository Lucene index rather than the cache's own database, limited
     * to this repository and optionally to a committer and a path.
     */
    public long countChangeSets(Path path, String committer) throws DbException
    {
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(getRepositoryName(),
                null, committer, path);
        return calculator.count(getCrossRepLuceneConnection());
    }
    
    public long countChangeSets(ActivityItemSearchParams params) throws DbException
    {
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(params);
        return calculator.count(getCrossRepLuceneConnection());
    }

    /**
     * Both properties get the same timestamp. INITIAL_DONE is written only while initial indexing
     * is not yet marked complete, so later scans keep the first completion time.
     */
    public void updateLastScanTime() throws DbException
    {
        long now = System.currentTimeMillis();
        if (!isInitialIndexingComplete())
        {
            setScanProperty(CommonProperties.INITIAL_DONE.value, now);
        }
        setScanProperty(CommonProperties.LAST_SCAN_DATE.value, now);
    }

    public long getLastScanDate() throws DbException
    {
        return getScanProperty(CommonProperties.LAST_SCAN_DATE.value, -1L);
    }

    /**
     * INITIAL_DONE holds -1 until initial indexing is marked done, and any other stored value
     * counts as done.
     */
    public boolean isInitialIndexingComplete() throws DbException
    {
        return getScanProperty(CommonProperties.INITIAL_DONE.value, -1L) != -1L;
    }

    /**
     * Only the value 1 counts as complete; the default is 0.
     */
    public boolean isInitialCrucibleIndexingComplete() throws DbException
    {
        return getScanProperty(CommonProperties.INITIAL_CRU_DONE.value, 0L) == 1L;
    }

    /**
     * Commits straight after setting the flag, so the mark is persisted without waiting for
     * another commit.
     */
    public void markInitialCrucibleIndexingComplete()
    {
        setScanProperty(CommonProperties.INITIAL_CRU_DONE.value, 1L);
        commit();
    }

    public RevInfoKey getKey(int revid) throws DbException
    {
        return getCommonRevInfoDAO().getKey(revid);
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Visits changeset ids from the string table starting at the given table position.
     */
    public void visitChangesetIds(int startId, UniqueStringTable.Visitor visitor) throws DbException
    {
        getStringTables().changeSetIdDB.visit(visitor, startId);
    }

    /**
     * Null entries in the iterable are skipped; every other id is loaded and passed to the
     * visitor.
     */
    public void visitRevisions(Iterable<Integer> revIds, Visitor<FileRevision> visitor) throws DbException
    {
        for (Integer revId : revIds)
        {
            if(revId!=null) {
                visitor.visit(getFileRevision(revId));
            }
        }
    }

    public Set<String> getAllAuthors() throws DbException {
        return getChangeSetDAO().getAllAuthors();
    }

    /**
     * Pairs each revision with the revision the DAO gives for diffing it. Returns an empty list
     * when the changeset is null, whatever revisions are passed.
     */
    public List<ChangesetRevision> getChangesetRevisions(ChangeSet cs, List<FileRevision> revs)
    {
        List<ChangesetRevision> crs = new ArrayList<ChangesetRevision>();
        if (cs != null)
        {
            for (FileRevision rev : revs)
            {
                crs.add(new ChangesetRevision(rev, ((FileRevisionDAO) getFileRevisionDAO()).getDiffRevision(rev)));
            }
        }
        return crs;
    }

    /**
     * Always 0 in this base class.
     */
    public long getSubBranchId(String changeSetId) throws DbException {
        return 0;
    }

    /**
     * Passes false as the DAO's third argument for every search made through this cache.
     */
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate)
            throws DbException
    {
        return getFileRevisionDAO().searchAncestors(revInfoKey, predicate, false);
    }

    public Branch getBranch(String branchName) throws DbException
    {
        return branchDAO.load(branchName);
    }

    /**
     * Passes true as the DAO's second argument on every store.
     */
    public void storeBranch(Branch branch) throws DbException
    {
        branchDAO.store(branch, true);
    }

    public Set<Branch> getBranches() throws DbException
    {
        return branchDAO.loadAll();
    }

    public boolean deleteBranch(Branch branch) throws DbException
    {
        return branchDAO.delete(branch.getName());
    }

    public C getNextChangeSet(ChangeSet cs)
    {
        return getChangeSetDAO().getNextChangeSet(cs);
    }

    public C getPreviousChangeSet(ChangeSet cs)
    {
        return getChangeSetDAO().getPreviousChangeSet(cs);
    }

    /**
     * Wraps the tag condition in an AndQuery3 before running it through the shared result walker.
     */
    public void visitRevisionsForTag(String tag, Visitor<FileRevision> visitor)
    {

        AndQuery3 query = new AndQuery3();
        query.addClause(CommonQuery3Helper.atTagQuery3(tag));
        visitFileRevisionQueryResults(visitor, query);
    }

    public ListIterable<C> getChangeSets()
    {
        return getChangeSetDAO().getChangeSets();
    }

    public List<String> getChangeSetIds() throws DbException
    {
        return getChangeSetDAO().getChangeSetIds();
    }

    public boolean exists(String csid) throws DbException
    {
        return getChangeSetDAO().exists(csid);
    }

    public C getLatestChangesetOnBranchUpTo(String branchName, String csId)
    {
        return getChangeSetDAO().getLatestChangesetOnBranchUpTo(branchName, csId, false);
    }

    public C getLatestChangesetOnBranch(String branchName)
    {
        return getChangeSetDAO().getLatestChangesetOnBranch(branchName);
    }

    public ListIterable<C> getChangeSets(ChangeSet startPosition)
    {
        return getChangeSetDAO().getChangeSets(startPosition);
    }

    /**
     * A null start position asks the DAO for the branch's changesets without a starting point.
     */
    public ListIterable<C> getChangeSetsOnBranch(String branchName)
    {
        return getChangeSetDAO().getChangeSetsOnBranch(branchName, null);
    }

    public ListIterable<C> getChangeSetsOnBranch(String branchName, ChangeSet startPosition)
    {
        return getChangeSetDAO().getChangeSetsOnBranch(branchName, startPosition);

    }

    public C getTipChangeSet(Set<String> branches)
    {
        return getChangeSetDAO().getTipChangeSet(branches);
    }

    /**
     * Records whether the first full indexing of the repository is done (the time it was marked),
     * for scanners that learn it other than by finishing a scan, e.g. a new clone with no heads.
     */
    public void setInitialIndexingComplete(boolean complete) throws DbException
    {
        // False stores -1, the value isInitialIndexingComplete reads as not done.
        setScanProperty(CommonProperties.INITIAL_DONE.value, complete ? System.currentTimeMillis() : -1L);
    }

    /**
     * Runs the task on the cache's database while holding the cache's write lock at the given
     * priority, then commits its writes; if the task throws, its writes are rolled back.
     */
    public <R> R withDbWriteLock(int priority, DbTask<R> task) throws DbException
    {
        // Taken before the try, so unlock in finally runs only once the lock is held.
        dbWriteLock.lock(priority);
        try
        {
            R result;
            try
            {
                // The task gets the current database from the handle while the lock is held.
                result = task.perform(getInfDb().get());
            }
            catch (RuntimeException e)
            {
                // An unchecked exception from the task rolls back its uncommitted writes before
                // being rethrown to the caller.
                rollback();
                throw e;
            }
            // Commit happens while the lock is still held, so other locked work cannot add writes
            // between the task and its commit.
            commit();
            return result;
        }
        finally
        {
            dbWriteLock.unlock();
        }
    }

    /**
     * Lazy loading uses loadLazy, as the query walkers do; otherwise the full load is used.
     */
    public FileRevision getFileRevision(int revid, boolean lazy) throws DbException
    {
        return lazy ? getFileRevisionDAO().loadLazy(revid) : getFileRevisionDAO().load(revid);
    }

    /**
     * The revision of the path named by atRev, which may be a revision, a branch (its head
     * revision of the path) or a tag; null when it names none of them.
     */
    public FileRevision findFileRevision(Path path, String atRev) throws DbException
    {
        // Tries atRev first as a revision name, then as a branch, then as a tag, taking the first
        // that gives a revision.
        FileRevision revision = getFileRevision(new RevInfoKey(path, atRev));
        if (revision == null)
        {
            revision = getFileRevisionAtBranch(path, atRev);
        }
        if (revision == null)
        {
            revision = getFileRevisionAtTag(path, atRev);
        }
        return revision;
    }

    public FileRevision getFileRevisionAtBranch(Path path, String branchName)
    {
        return getHeadRevisionOnBranchAtPath(branchName, path);
    }

    /**
     * @return the revision of the path the tag is on, null when there is none
     */
    public FileRevision getFileRevisionAtTag(Path path, String tagName)
    {
        // Collects every match the tag query visits but returns only the first, or null when none
        // is visited.
        final List<FileRevision> tagged = new ArrayList<FileRevision>(1);
        visitHeadRevisionsOnTagAtPath(path, tagName, new Visitor<FileRevision>() {
            public void visit(FileRevision revision)
            {
                tagged.add(revision);
            }
        });
        return tagged.isEmpty() ? null : tagged.get(0);
    }

    /**
     * @return the revision at the path that is the head of the branch, null when there is none
     */
    public FileRevision getHeadRevisionOnBranchAtPath(String branchName, Path path) throws DbException
    {
        // Same pattern as the tag lookup: first head revision found on the branch at this path, or
        // null.
        final List<FileRevision> heads = new ArrayList<FileRevision>(1);
        visitHeadRevisionsOnBranchAtPath(path, branchName, new Visitor<FileRevision>() {
            public void visit(FileRevision revision)
            {
                heads.add(revision);
            }
        });
        return heads.isEmpty() ? null : heads.get(0);
    }

    /**
     * The inclusive flag is passed through; the two-argument overload passes false.
     */
    public C getLatestChangesetOnBranchUpTo(String branchName, String csId, boolean inclusive)
    {
        return getChangeSetDAO().getLatestChangesetOnBranchUpTo(branchName, csId, inclusive);
    }

    public ListIterable<C> getChangeSetsInState(ChangeSetIndexingState state)
    {
        return getChangeSetDAO().getChangeSetsInState(state);
    }

    public void syncChangeSetCountsPerState()
    {
        getChangeSetDAO().syncChangeSetCountsPerState();
    }
}
