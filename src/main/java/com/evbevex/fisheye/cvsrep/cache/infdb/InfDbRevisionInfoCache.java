/*
 * Stores and answers queries about CVS revision data in an InfinityDB-backed cache, covering
 * revisions, directory info, file histories and changesets. Its work is passed to three EAV
 * helpers, a changeset DAO and the shared string tables, all built by open(), so open() must run
 * before any method that uses them. Case sensitivity must be set before open() and the branch DAO
 * before createNewChangeSet(), because both are only read at those points. Writing methods finish
 * with touch(), which records the current time as LAST_MODIFIED, and revision lookups by id can
 * return cglib proxies instead of fully loaded objects.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.BranchDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.cache.CachedChangesetUpdater;
import com.evbevex.fisheye.cvsrep.cache.CvsCSID;
import com.evbevex.fisheye.cvsrep.cache.CvsChangeSet;
import com.evbevex.fisheye.cvsrep.cache.CvsChangeSetDAO;
import com.evbevex.fisheye.cvsrep.cache.CvsDirInfo;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.cvsrep.cache.RevisionInfoCache;
import com.evbevex.fisheye.infinitydb.InfDbCache;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.LazyFileRevisionInterceptor;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

/**
 * A revision info cache implementation using infinity.db
 * In addition to ordinary revision data it also caches dir-info, file-hist and related info.
 */
public class InfDbRevisionInfoCache extends InfDbCache implements RevisionInfoCache {

    /**
     * Shared string tables, such as the path and comment tables, that every EAV helper and the
     * changeset DAO receive in open(); null until open() runs.
     */
    private CommonStringTables commonTables;

    private RevInfoEAV mRevInfoEAV;
    private DirInfoEAV mDirInfoEAV;
    private FileHistEAV mFileHistEAV;
    private CvsChangeSetDAO csDAO;
    private BranchDAO branchDAO;
    /**
     * Prototype proxy built once on first use; later proxies come from its newInstance, so the
     * enhanced CvsRevInfo class is generated only once.
     */
    private Factory proxyFactory;


    /**
     * Null means not yet read from the store; getLastModified fills it on first call and
     * setLastModified overwrites it, and volatile makes a value written by one thread visible to
     * others.
     */
    private volatile Long lastModified;
    /**
     * Only passed to RevInfoEAV and DirInfoEAV when open() builds them, so changing it after
     * open() alters what isCaseSensitive returns but not how lookups behave.
     */
    private boolean caseSensitive;
    private final String repositoryName;
    private final LicenseEnforcer licenseEnforcer;


    public InfDbRevisionInfoCache(String repositoryName, InfinityDbHandle dbh, LicenseEnforcer licenseEnforcer) {
        super(dbh);
        this.repositoryName = repositoryName;
        this.licenseEnforcer = licenseEnforcer;
    }

    public void setBranchDAO(BranchDAO branchDAO) {
        this.branchDAO = branchDAO;
    }

    /**
     * Order matters: commonTables must exist before the helpers that take it, and FileHistEAV is
     * given the already built RevInfoEAV.
     */
    public void open() throws IOException, DbException {
        commonTables = new CommonStringTables(getDatabase());
        mRevInfoEAV = new RevInfoEAV(repositoryName, getDatabase(), commonTables, caseSensitive, licenseEnforcer);
        mDirInfoEAV = new DirInfoEAV(getDatabase(), commonTables, caseSensitive);
        mFileHistEAV = new FileHistEAV(getDatabase(), commonTables.pathDB, mRevInfoEAV);
        csDAO = new CvsChangeSetDAO(new RepositoryStatus(repositoryName), getInfDb(), commonTables, this, licenseEnforcer);
    }


    /**
     * Every write path ends here so LAST_MODIFIED tracks the latest change in milliseconds.
     */
    public void touch() throws DbException {
        long ts = System.currentTimeMillis();
        setLastModified(ts);
    }

    FileHistEAV getFileHistEAV() {
        return mFileHistEAV;
    }

    /**
     * The stored property is read only when the cached value is null; -1 is returned if
     * LAST_MODIFIED was never written.
     */
    public long getLastModified() throws DbException {
        Long lm = lastModified;
        if (lm == null) {
            lm = this.getLongProperty("LAST_MODIFIED", -1L);
            lastModified = lm;
        }
        return lm;
    }

    /**
     * The store is written before the cached field, so if the write throws, the cache keeps the
     * previous value.
     */
    private void setLastModified(long v) throws DbException {
        setLongValue(EAV.PROP_STORE, "LAST_MODIFIED", v);
        lastModified = v;
    }

  
    /**
     * IOException from the helper is wrapped in DbException, the same pattern most methods here
     * follow; touch() runs only after a successful update.
     */
    public void putDirInfo(CvsDirInfo d) throws DbException {
        try {
            mDirInfoEAV.update(d);
            touch();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public DirInfo findDirInfo(Path path) throws DbException {
        return mDirInfoEAV.load(path);
    }

    public CvsDirInfo findCvsDirInfo(Path path) throws DbException {
        try {
            return mDirInfoEAV.loadCvsInfo(path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isDir(Path path) throws DbException {
        return mDirInfoEAV.exists(path);
    }

    public Path[] listDirs(Path dir) throws DbException {
        return mRevInfoEAV.listDirs(dir);
    }

    public Path[] listFiles(Path dir) throws DbException {
        return mRevInfoEAV.listFiles(dir);
    }


    public long getLongProperty(String key, long defaultValue) throws DbException {
        return getLongValue(EAV.PROP_STORE, key, defaultValue);
    }

    /**
     * Each history updates revision info before its file-history entry, and touch() runs once
     * after the whole list; an IOException partway leaves earlier histories written and skips
     * touch().
     */
    public void index(List<RcsFileHistoryFactory.Result> histories) throws DbException, LicensePolicyException {
        try {
            for (RcsFileHistoryFactory.Result history : histories) {
                mRevInfoEAV.update(history.getHistory());
                mFileHistEAV.update(history.getHistory());
            }
            touch();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    public CvsRevInfo findRevInfo(RevInfoKey key) throws DbException {
        try {
            return mRevInfoEAV.load(key);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public FileHistory findFileHistory(Path path) throws DbException {
        try {
            return mFileHistEAV.load(path, repositoryName);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isFile(Path path) throws DbException {
        try {
            return mFileHistEAV.exists(path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public CvsRevInfo findRevInfo(int revid) throws DbException {
        try {
            return mRevInfoEAV.load(revid, repositoryName);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Same lookup as findRevInfo(int).
     */
    public CvsRevInfo load(int revid) throws DbException {
        return findRevInfo(revid);
    }

    /**
     * Each revision is linked to csid one at a time, and touch() runs once after all of them are
     * linked.
     */
    public void appendToChangeSet(CvsCSID csid, List<CvsRevInfo> revInfos) throws DbException {
        for (FileRevision ri : revInfos) {
            mRevInfoEAV.updateChangeset(ri, csid);
        }
        touch();
    }

    /**
     * Picks the first unused id for the marker's branch, author and date by counting up from 0,
     * for example using counter 2 when ids with counters 0 and 1 already exist. It then stores a
     * changeset copied from the marker, records a branch entry and flags the marker revision as
     * the changeset marker.
     */
    public CvsCSID createNewChangeSet(CvsRevInfo marker) throws DbException {
        try {
            int count = 0;
            CvsCSID id;
            boolean found;
            do {
                id = new CvsCSID(marker.getBranch(), marker.getAuthor(), marker.getDate(), count++);
                found = changesetExists(id);
            } while(found);

            CvsChangeSet cs = new CvsChangeSet(id, this);
            cs.setAuthor(marker.getAuthor());
            cs.setComment(marker.getComment());
            cs.setDate(marker.getDate());
            cs.setBranch(marker.getBranch());

            try {
                csDAO.store(cs);
            } catch (LicensePolicyException e) {
                throw new DbException(e);
            }

            // Stores a branch named after the marker's branch, carrying the new changeset id
            // string; branchDAO must already be set.
            Branch branch = new Branch(marker.getBranch(),id.toString(),null);
            branchDAO.store(branch, true);
            
            mRevInfoEAV.setAsChangesetMarker(marker);
            touch();
            return id;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private boolean changesetExists(CvsCSID id) throws DbException{
        return  csDAO.exists(id.toString());
    }

    public CvsCSID getChangeSetId(int revid) throws DbException {
        try {
            return mRevInfoEAV.getChangeSet(revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public CvsCSID getChangeSetId(RevInfoKey rk) throws DbException {
        try {
            int revid = mRevInfoEAV.findRevID(rk);
            return mRevInfoEAV.getChangeSet(revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Only the pattern's branch, author and date are used, and its own counter is ignored. Ids are
     * probed from counter 0 and collection stops at the first missing one, so if counters 0 and 1
     * exist and 2 does not, the result holds two id strings and any id after the gap is left out.
     */
    public List<String> getSimilarChangeSetIds(CvsCSID patternID) throws DbException {
        List<String> result = new LinkedList<String>();
        String branch = patternID.getBranch();
        String author = patternID.getAuthor();
        long date = patternID.getDate();
        int count = 0;
        while(true) {
            CvsCSID id = new CvsCSID(branch,author,date,count++);
            if (!changesetExists(id)) {
                return result;
            } else {
                String idstr = id.toString();
                result.add(idstr);
            }
        }
    }

    public IntList getChangeSet(CvsCSID csid) throws DbException {
        // A null csid yields an empty list rather than an exception.
        if (csid == null) return new IntArrayList(1);
        try {
            return mRevInfoEAV.getChangeSetRevids(csid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean changesetContainsPath(CvsCSID csid, Path path) throws DbException {
        try {
            return mRevInfoEAV.changesetContainsPath(csid, path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public long getCommentId(String comment) throws DbException {
        return commonTables.commentDB.find(comment);
    }

    /**
     * Processes changesets in batches, committing after each one, and repeats while the last batch
     * found changes. The return value is true if any batch found changes, which foundChanges keeps
     * by OR-ing each batch result.
     */
    public boolean scanForChangesets(long noLaterThan, RepositoryStatus st, Set<CvsCSID> changesets) throws DbException {

        CachedChangesetUpdater cupdater = new CachedChangesetUpdater(st, getDatabase(), this);
        boolean foundChanges = false;
        do {
            cupdater.processSomeChangesets(noLaterThan, changesets);
            foundChanges |= cupdater.foundChanges();
            commit();
        } while (cupdater.foundChanges());

        touch();
        return foundChanges;
    }

    public InfinityDbHandle getInfDb() {
        return getDatabase();

    }

    public CommonStringTables getCommonStringTables() {
        return commonTables;
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return mRevInfoEAV.getCommonRevInfoDAO();
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }


    public String getHeadRevision(Path path) throws DbException {
        try {
            return  mFileHistEAV.getHeadRevision(path);
        } catch (IOException ex) {                                   
            throw new DbException(ex);
        }
    }

    public String getRepName() {
        return repositoryName;
    }

    public IntList getChangeSetRevids(String csid) throws DbException {
        return getCommonRevInfoDAO().getChangeSetRevids(csid);
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return getCommonRevInfoDAO().getKey(revid);
    }

    /**
     * The prototype's interceptor uses revid -1; real proxies replace it with their own
     * interceptor via newInstance.
     */
    private Factory getProxyFactory() {
        if (proxyFactory == null) {
            proxyFactory = (Factory) Enhancer.create(CvsRevInfo.class, new LazyFileRevisionInterceptor<CvsRevInfo>(-1, this));
        }
        return proxyFactory;
    }

    /**
     * Existence is checked first, so a proxy is only made for a revid the cache holds; the proxy's
     * calls go to an interceptor holding that revid.
     */
    public CvsRevInfo loadLazy(int revid) throws DbException {
        if (getCommonRevInfoDAO().exists(revid)) {
            return (CvsRevInfo) getProxyFactory().newInstance(new LazyFileRevisionInterceptor(revid,this));
        } else {
            return null;  // revid not existing in the cache
        }
    }

    /**
     * getRevId returns -1 for an unknown key; the key is also handed to the interceptor along with
     * the revid.
     */
    public CvsRevInfo loadLazy(RevInfoKey revKey) throws DbException {
        int revid = getCommonRevInfoDAO().getRevId(revKey);
        if (revid != -1) {
            return (CvsRevInfo) getProxyFactory().newInstance(new LazyFileRevisionInterceptor(revid, revKey, this));
        } else {
            return null;   // revKey not existing in the cache
        }
    }

    /**
     * Always throws, so callers cannot add revisions through this cache.
     */
    public int insertNew(CvsRevInfo revInfo, AncestorLink ancestorLink, boolean storeDiffs) throws DbException, LicensePolicyException {
        // not supported by this cache
        throw new UnsupportedOperationException();
    }

    public int getId(RevInfoKey revKey) throws DbException {
        return getCommonRevInfoDAO().getRevId(revKey);
    }

    /**
     * Returns null when rev is null or names no diff revision; otherwise the revision it names is
     * looked up by key.
     */
    public CvsRevInfo getDiffRevision(CvsRevInfo rev) throws DbException {
        if (rev != null && rev.getDiffRevision() != null) {
            return findRevInfo(rev.getDiffRevision());
        } else {
            return null;
        }
    }

    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, Predicate<RevInfoKey> predicate, boolean predecessorFirst) throws DbException {
        return getCommonRevInfoDAO().searchAncestors(revInfoKey, predicate, predecessorFirst);
    }

    /**
     * The count lives in a one-element array because the anonymous predicate can only capture
     * final locals. The predicate always returns false, so the search never stops early and every
     * revid is counted; a null csid gives 0.
     */
    public int countChangeSetRevisions(String csid) throws DbException {
        final int[] count = new int[1];
        count[0] = 0;
        if (csid != null) {
            getCommonRevInfoDAO().searchChangeSetRevids(csid, new Predicate<Integer>() {
                public boolean apply(Integer revid) {
                    count[0] ++;
                    return  false;
                }
            });
        }
        return count[0];    
    }

    /**
     * Each iterator() call asks the DAO for a fresh iterator, so the returned iterable can be
     * traversed more than once.
     */
    public Iterable<CvsRevInfo> getRevisionIterable(final String csid) throws DbException {
        return new Iterable<CvsRevInfo>() {
            public Iterator<CvsRevInfo> iterator() {
                return  getCommonRevInfoDAO().getRevisionIterator(csid,InfDbRevisionInfoCache.this);
            }
        };
    }

    /**
     * Loads each revid as a lazy proxy and stops the search at the first one the predicate
     * accepts, returning it; null is returned when none match.
     */
    public CvsRevInfo searchChangeSetRevisions(String csid, final Predicate<FileRevision> predicate) throws DbException {
        final CvsRevInfo[] result = new CvsRevInfo[1];
        getCommonRevInfoDAO().searchChangeSetRevids(csid, new Predicate<Integer>() {
            public boolean apply(Integer input) {
                CvsRevInfo revInfo = loadLazy(input.intValue());
                if (predicate.apply(revInfo)) {
                    result[0] = revInfo;
                    return true;
                } else {
                    return false;
                }
            }
        });
        return result[0];
    }

    /**
     * The predicate returns false after each visit, so the visitor sees every revision in the
     * changeset.
     */
    public void visitChangeSetRevisions(String csid, final StoppableVisitor<FileRevision> visitor) throws DbException {
        getCommonRevInfoDAO().searchChangeSetRevids(csid, new Predicate<Integer>() {
            public boolean apply(Integer input) {
                visitor.visit(loadLazy(input.intValue()));
                return false;
            }
        });
    }

     /**
      * Nothing happens when visitor or csid is null. Each revision is visited before
      * breakCondition is tested, so the revid that triggers the stop is still visited.
      */
     public void visitChangeSetRevisions(String csid, final Visitor<FileRevision> visitor, final Predicate<Integer> breakCondition) throws DbException {
        if (visitor != null && csid != null) {
            getCommonRevInfoDAO().searchChangeSetRevids(csid, new Predicate<Integer>() {
                public boolean apply(Integer revid) {
                    visitor.visit(loadLazy(revid.intValue()));
                    return breakCondition.apply(revid);
                }
            });
        }
    }

    /**
     * Iterates the revids stored under the changeset and maps each one to its path through the
     * revision's path-id attribute and the path table. A revision with no path-id maps to null and
     * is dropped by the filter, so the result may hold fewer entries than the changeset.
     */
    public Iterable<Path> getPathsInChangeset(final String csid) {
        final _Cu csCu = _Cu.alloc(CommonSchema.E_CSID_TO_REVID).append(csid);
        Iterable<Path> mayHaveNulls = new InfDbIterable<Path>(getInfDb(), csCu, csCu.length()) {

            // One buffer is reused for every element of this iterable rather than allocated per
            // call.
            private _Cu revCu = _Cu.alloc();

            public Path getElement(_Cu cu, int elementOffset) throws IOException, DbException {
                long revid = cu.longAt(elementOffset);
                revCu.clear().append(CommonSchema.RevInfo.ENTITY).append(revid).append(CommonSchema.RevInfo.A_PATHID);
                int revOffSet = revCu.length();
                // False means the revision has no path-id entry, which leads to the null that the
                // filter removes.
                if (getInfDb().get().next(revCu,revOffSet)) {
                    long pathId = revCu.longAt(revOffSet);
                    return new Path(commonTables.pathDB.get(pathId));
                } else {
                    return null;
                }
            }
        };
        // The filter is applied lazily as the caller iterates, so database reads happen only
        // during iteration.
        return Iterables.filter(mayHaveNulls, Predicates.<Path>notNull());
    }


    public CvsChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    public AncestorLink getAncestorLink(int revid) throws DbException {
        return getCommonRevInfoDAO().getAncestorOf(revid);
    }

    public boolean isDead(int revid) throws DbException {
        return getCommonRevInfoDAO().isDeleted(revid);
    }

    public List<String> getBranchPoints(int revid) throws DbException {
        return getCommonRevInfoDAO().getBranchPoints(revid);
    }

    public long getDate(int revid) throws DbException {
        return getCommonRevInfoDAO().getDate(revid);  
    }

    /**
     * Reads a stored flag; like the other flag checks below, it reports false when the attribute
     * is absent.
     */
    public boolean isAdded(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_ISADDED);
    }

    public boolean isBinary(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_ISBINARY);
    }

    public boolean isOversize(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_IS_OVERSIZE);
    }

    public boolean isMove(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_ISMOVED);
    }

    public boolean isCopy(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_ISCOPIED);
    }

    public boolean isModify(int revid) throws DbException {
        return getBoolean(revid, CommonSchema.RevInfo.A_ISMODIFY);
    }

    /**
     * Loads the full revision; an unknown revid gives false.
     */
    public boolean isMetadataOnly(int revid) throws DbException {
        CvsRevInfo rev = load(revid);
        return rev != null && rev.isMetadataOnlyChange();
    }

    public boolean isFile(int revid) {
        // Code 1 is treated as a file here, and isDir below treats code 2 as a directory.
        return getCommonRevInfoDAO().getFileType(revid) == 1;
    }

    public boolean isDir(int revid) {
        return getCommonRevInfoDAO().getFileType(revid) == 2;
    }

    public LineCountState getLineCountState(int revid) {
        // An unknown revid yields LineCountState.NONE instead of null.
        CvsRevInfo rev = load(revid);
        return rev == null ? LineCountState.NONE : rev.getLineCountState();
    }

    public String getAuthor(int revid) {
        return getCommonRevInfoDAO().getAuthorOfRevision(revid);
    }

    public String getRevision(int revid) {
        // Returns the revision string from the revision's key, or null when the revid has no key.
        RevInfoKey key = getKey(revid);
        return key == null ? null : key.getRev();
    }

    public String getDisplayRevision(int revid) {
        // Returns the same string as getRevision.
        return getRevision(revid);
    }

    /**
     * Reads one boolean attribute from the revision's EAV record with false as the default,
     * wrapping IOException in DbException.
     */
    private boolean getBoolean(int revid, com.evbevex.obfuscate.idbn9vw1p._Attribute attribute) throws DbException {
        try {
            return getCommonRevInfoDAO().makeEav(revid).getBoolean(attribute, false);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
