/*
 * Serves the file revisions of one repository. Most lookups pass straight to a CommonRevInfoDAO
 * built in the constructor over the same database handle and string tables, while load() is left
 * to the subclass. Revisions can come back as cglib proxies of the revision class, each wrapping a
 * LazyFileRevisionInterceptor that holds the revision id (and key, when known) and this DAO.
 * Changeset methods turn the common DAO's revision-id searches into visits, lookups or iterables
 * of these lazy revisions, and removeTag(String) walks the tag index directly through the handle.
 */
package com.atlassian.fisheye.db;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.LazyFileRevisionInterceptor;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.google.common.base.Predicate;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;

/**
 * Base of the file revision DAOs of the repository types: the common revision data is kept by a
 * {@link CommonRevInfoDAO}; a subclass loads its own kind of revision and stores what is
 * particular to its SCM. Revisions can be loaded lazily: a proxy answers the common getters one
 * field at a time and loads the whole revision only when something else is asked.
 */
public abstract class BaseFileRevisionDAO<F extends FileRevision, T extends CommonStringTables> implements FileRevisionDAO<F> {

    protected final InfinityDbHandle dbh;
    protected final T stringTables;
    protected final CommonRevInfoDAO commonDAO;
    private final String repositoryName;
    private final boolean storeSuffixPaths;
    /**
     * Filled in by getRevisionClass() when the first proxy is built; null until then.
     */
    private Class<?> revisionClass;

    /**
     * Defaults to case-sensitive paths and no suffix-path index.
     */
    protected BaseFileRevisionDAO(String repositoryName, InfinityDbHandle dbh, T stringTables, LicenseEnforcer licenseEnforcer) {
        this(repositoryName, dbh, stringTables, true, false, licenseEnforcer);
    }

    /**
     * @param caseSensitive whether paths differing only in case are different paths
     * @param storeSuffixPaths whether to index the suffixes of paths, to anchor patches
     */
    protected BaseFileRevisionDAO(String repositoryName, InfinityDbHandle dbh, T stringTables, boolean caseSensitive,
                                  boolean storeSuffixPaths, LicenseEnforcer licenseEnforcer) {
        this.repositoryName = repositoryName;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.storeSuffixPaths = storeSuffixPaths;
        // The common DAO gets the case rule and the license enforcer; storeSuffixPaths stays here
        // and is passed along on each insertNew call.
        this.commonDAO = new CommonRevInfoDAO(dbh, stringTables, caseSensitive, licenseEnforcer);
    }

    /**
     * The full load each repository type supplies; isMetadataOnly and getLineCountState rely on it
     * rather than on a lazy proxy.
     */
    public abstract F load(int revid) throws DbException;

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return commonDAO;
    }

    public String getRepName() {
        return repositoryName;
    }

    protected boolean isStoreSuffixPaths() {
        return storeSuffixPaths;
    }

    public int insertNew(F revision, AncestorLink ancestorLink, boolean storeDiffs) throws DbException, LicensePolicyException {
        // The diffs flag and the suffix-path setting go through to the common DAO, which does the
        // insert and returns the new revision id.
        return commonDAO.insertNew(revision, ancestorLink, storeDiffs, storeSuffixPaths);
    }

    public RevInfoKey getKey(int id) throws DbException {
        return commonDAO.getKey(id);
    }

    public int getId(RevInfoKey key) throws DbException {
        return commonDAO.getRevId(key);
    }

    public int getRevId(RevInfoKey key) throws DbException {
        return commonDAO.getRevId(key);
    }

    public int getRevId(Path path, String revision) throws DbException {
        return commonDAO.getRevId(path, revision);
    }

    public boolean exists(RevInfoKey key) throws DbException {
        return commonDAO.exists(key);
    }

    public Path getPath(long pathId) throws DbException {
        return commonDAO.getPath(pathId);
    }

    // ------------------------------------------------------------------ lazy loading

    public F loadLazy(int revid) throws DbException {
        // An unknown id gives null rather than a proxy.
        if (!commonDAO.exists(revid)) {
            return null;
        }
        return proxy(new LazyFileRevisionInterceptor<F>(revid, this));
    }

    public F loadLazy(RevInfoKey key) throws DbException {
        int revid = getId(key);
        // getId gives -1 for a key with no revision. Otherwise the key goes to the interceptor
        // along with the id.
        return revid == -1 ? null : proxy(new LazyFileRevisionInterceptor<F>(revid, key, this));
    }

    @SuppressWarnings("unchecked")
    private F proxy(LazyFileRevisionInterceptor<F> interceptor) {
        // Enhancer.create subclasses the revision class through its no-argument constructor and
        // routes method calls on the proxy to the interceptor.
        return (F) Enhancer.create(getRevisionClass(), interceptor);
    }

    /**
     * The class of the revisions this DAO loads: the first type argument the DAO's class gives
     * its generic superclass.
     */
    private synchronized Class<?> getRevisionClass() {
        if (revisionClass == null) {
            // Walks up from the concrete class until a parameterized superclass gives a Class as
            // its first type argument. For example, X extends BaseFileRevisionDAO<R, S> yields R.
            // Type variables, such as a generic intermediate subclass would give, are passed over
            // and the walk goes on up.
            for (Class<?> c = getClass(); c != null && revisionClass == null; c = c.getSuperclass()) {
                Type superType = c.getGenericSuperclass();
                if (superType instanceof ParameterizedType) {
                    Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                    if (arg instanceof Class) {
                        revisionClass = (Class<?>) arg;
                    }
                }
            }
            if (revisionClass == null) {
                // Reached only when no superclass names a concrete revision class; nothing is
                // cached, so every later call fails the same way.
                throw new IllegalStateException("Cannot tell the revision class of " + getClass());
            }
        }
        return revisionClass;
    }

    // ------------------------------------------------------------------ changeset revisions

    public IntList getChangeSetRevids(String changeId) throws DbException {
        return commonDAO.getChangeSetRevids(changeId);
    }

    public F searchChangeSetRevisions(String changeSetId, final Predicate<FileRevision> predicate) throws DbException {
        // Holds the first matching revision. The predicate returns true on a match, which ends the
        // search, as the visitor methods below rely on.
        final List<F> found = new ArrayList<F>(1);
        commonDAO.searchChangeSetRevids(changeSetId, new Predicate<Integer>() {
            public boolean apply(Integer revid) {
                // A lazy proxy, so the caller's predicate reading common fields works on it one
                // field at a time.
                F rev = loadLazy(revid);
                if (rev != null && predicate.apply(rev)) {
                    found.add(rev);
                    return true;
                }
                return false;
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    public void visitChangeSetRevisions(String changesetId, final StoppableVisitor<FileRevision> visitor) throws DbException {
        commonDAO.searchChangeSetRevids(changesetId, new Predicate<Integer>() {
            public boolean apply(Integer revid) {
                F rev = loadLazy(revid);
                // the search stops when the visitor wants no more
                return rev != null && !visitor.visit(rev);
            }
        });
    }

    /**
     * Visits the changeset's revisions until the break condition holds for a revision id.
     */
    public void visitChangeSetRevisions(String changesetId, final Visitor<FileRevision> visitor, final Predicate<Integer> breakCondition)
            throws DbException {
        commonDAO.searchChangeSetRevids(changesetId, new Predicate<Integer>() {
            public boolean apply(Integer revid) {
                // The condition is tested on the id before anything is loaded, so the revision
                // that meets it is not visited and the search ends there.
                if (breakCondition != null && breakCondition.apply(revid)) {
                    return true;
                }
                F rev = loadLazy(revid);
                if (rev != null) {
                    visitor.visit(rev);
                }
                return false;
            }
        });
    }

    public Iterable<F> getRevisionIterable(final String changesetid) throws DbException {
        // The ids are read once, when the iterable is made. Every iterator walks that same list
        // and loads each revision lazily as next() reaches it, giving null for an id that has no
        // revision.
        final IntList revids = getChangeSetRevids(changesetid);
        return new Iterable<F>() {
            public Iterator<F> iterator() {
                return new Iterator<F>() {
                    private int next;

                    public boolean hasNext() {
                        return next < revids.size();
                    }

                    public F next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return loadLazy(revids.getInt(next++));
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public Iterable<Path> getPathsInChangeset(String changeSetId) {
        // An insertion-ordered set: a path changed by several revisions of the changeset appears
        // once, where it was first met. Ids without a key are skipped.
        Set<Path> paths = new LinkedHashSet<Path>();
        IntList revids = getChangeSetRevids(changeSetId);
        for (int i = 0; i < revids.size(); i++) {
            RevInfoKey key = getKey(revids.getInt(i));
            if (key != null) {
                paths.add(key.getPath());
            }
        }
        return paths;
    }

    // ------------------------------------------------------------------ ancestry

    public F getDiffRevision(F revision) throws DbException {
        RevInfoKey key = revision.getDiffRevision();
        // A revision with no diff revision key gives null without any load.
        return key == null ? null : loadLazy(key);
    }

    public RevInfoKey searchAncestors(RevInfoKey revisionKey, Predicate<RevInfoKey> pred, boolean searchTags) throws DbException {
        return commonDAO.searchAncestors(revisionKey, pred, searchTags);
    }

    public AncestorLink getAncestorLink(int revid) throws DbException {
        return commonDAO.getAncestorOf(revid);
    }

    // ------------------------------------------------------------------ single fields

    public long getDate(int revid) throws DbException {
        return commonDAO.getDate(revid);
    }

    public String getAuthor(int id) {
        return commonDAO.getAuthorOfRevision(id);
    }

    public String getRevision(int id) {
        RevInfoKey key = getKey(id);
        return key == null ? null : key.getRev();
    }

    /**
     * The revision as shown to users; repository types with long revision ids shorten it.
     */
    public String getDisplayRevision(int id) {
        // By default this is the full revision string, or null when the id has no key.
        return getRevision(id);
    }

    public String getBranch(int revid) throws DbException {
        try {
            // A revision without a branch attribute gives null; read failures become DbException.
            return commonDAO.makeEav(revid).getString(CommonSchema.RevInfo.A_BRANCH, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<String> getBranchPoints(int revId) throws DbException {
        return commonDAO.getBranchPoints(revId);
    }

    public boolean isDead(int revId) throws DbException {
        return commonDAO.isDeleted(revId);
    }

    public boolean isDeleted(int revid) throws DbException {
        return commonDAO.isDeleted(revid);
    }

    public boolean isAdded(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_ISADDED);
    }

    public boolean isBinary(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_ISBINARY);
    }

    public boolean isOversize(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_IS_OVERSIZE);
    }

    public boolean isMove(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_ISMOVED);
    }

    public boolean isCopy(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_ISCOPIED);
    }

    public boolean isModify(int revId) throws DbException {
        return getBoolean(revId, CommonSchema.RevInfo.A_ISMODIFY);
    }

    /**
     * A revision that changed only the file's metadata: a plain modification with no lines added
     * or removed.
     */
    public boolean isMetadataOnly(int revId) throws DbException {
        // Needs the whole revision through the subclass load, unlike the single-attribute readers
        // around it. A missing revision counts as not metadata-only.
        F rev = load(revId);
        return rev != null && rev.isMetadataOnlyChange();
    }

    public int getFileType(int revid) throws DbException {
        return commonDAO.getFileType(revid);
    }

    public boolean isFile(int revid) {
        return getFileType(revid) == 1;
    }

    public boolean isDir(int revid) {
        return getFileType(revid) == 2;
    }

    public int getLineCount(int revid) throws DbException {
        return commonDAO.getLineCount(revid);
    }

    public LineCountState getLineCountState(int id) {
        F rev = load(id);
        // Also loads the whole revision; a missing one gives NONE.
        return rev == null ? LineCountState.NONE : rev.getLineCountState();
    }

    public void addTag(int revid, String tag) throws DbException {
        commonDAO.addTagData(revid, tag);
    }

    public void removeTag(int revid, String tag) throws DbException {
        commonDAO.removeTagData(revid, tag);
    }

    /**
     * Removes the tag from every revision that has it.
     */
    public void removeTag(String tag) throws DbException {
        // A tag the string table does not know has id -1, so no revision can carry it.
        long tagId = stringTables.tagDB.find(tag);
        if (tagId == -1) {
            return;
        }
        List<Integer> tagged = new ArrayList<Integer>();
        // The cursor starts as the tag-to-revision index prefix followed by the tag id; pl records
        // where that prefix ends.
        com.evbevex.obfuscate.idbn9vw1p._Cu cu = com.evbevex.obfuscate.idbn9vw1p._Cu.alloc().append(CommonSchema.E_TAG_TO_REVID).append(tagId);
        try {
            int pl = cu.length();
            // Each key the handle steps to keeps the first pl positions, and the revision id is
            // read right after them.
            while (dbh.get().next(cu, pl)) {
                tagged.add((int) cu.longAt(pl));
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // The cursor is disposed whether the walk finishes or fails.
            cu.dispose();
        }
        // Removal waits until the walk is done, so the index entries the cursor reads are not
        // changed while it walks them.
        for (int revid : tagged) {
            commonDAO.removeTagData(revid, tag);
        }
    }

    private boolean getBoolean(int revid, com.evbevex.obfuscate.idbn9vw1p._Attribute attribute) throws DbException {
        try {
            // An absent attribute reads as false. An IOException is wrapped in DbException, as in
            // getBranch.
            return commonDAO.makeEav(revid).getBoolean(attribute, false);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
