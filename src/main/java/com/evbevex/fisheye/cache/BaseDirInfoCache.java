/*
 * Extends the revision cache with directory listing, lookup and creation through a
 * CommonDirInfoDAO that is built on each call from the database handle, the string tables and the
 * case-sensitivity flag. That flag is fixed at construction and decides whether paths are
 * lower-cased before they reach the path table. Indexing features live in two places:
 * loadIndexingFeatures and storeIndexingFeatures read and write them as scan properties, while
 * setFeatures sets the in-memory copy that the is* methods read. Loading does not change the
 * in-memory copy, so a caller must pass loaded features to setFeatures for them to take effect.
 */
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSetImpl;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.IndexingFeatures;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.io.IOException;
import java.util.Collection;

/**
 * A revision cache that also keeps the directory tree of the repository in the common DirInfo
 * table, and the indexing features the repository was indexed with.
 */
public abstract class BaseDirInfoCache<F extends FileRevision, C extends ChangeSetImpl<F>, T extends CommonStringTables>
        extends BaseRevisionCache<F, C, T> {

    /**
     * Used both for the stored path form in createDir and by every DAO, so directories written and
     * directories looked up go through the same case handling.
     */
    private final boolean caseSensitive;
    /**
     * Starts as a fresh IndexingFeatures until setFeatures replaces it; passing null there would
     * make isStoreDiffs and isLocEnabled throw NullPointerException.
     */
    private IndexingFeatures features = new IndexingFeatures();

    protected BaseDirInfoCache(long cacheSerial, int version, InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection,
                               T stringTables, LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepoIndex,
                               boolean caseSensitive) {
        super(cacheSerial, version, dbh, luceneConnection, stringTables, licenseEnforcer, crossRepoIndex);
        this.caseSensitive = caseSensitive;
    }

    protected BaseDirInfoCache(RepositoryStatus status, long cacheSerial, int version, InfinityDbHandle dbh,
                               LuceneConnection<LuceneIndexes> luceneConnection, T stringTables, LicenseEnforcer licenseEnforcer,
                               IndexingContext indexingContext, boolean caseSensitive) {
        super(status, cacheSerial, version, dbh, luceneConnection, stringTables, licenseEnforcer, indexingContext);
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    protected CommonDirInfoDAO getDirInfoDAO() {
        // A new DAO is made on each call and holds no state between calls here.
        return new CommonDirInfoDAO(getInfDb(), getStringTables(), caseSensitive);
    }

    public Path[] listFiles(Path path) throws DbException {
        Collection<Path> files = getDirInfoDAO().listFiles(path);
        return files.toArray(new Path[files.size()]);
    }

    public Path[] listDirs(Path path) throws DbException {
        Collection<Path> dirs = getDirInfoDAO().listDirs(path);
        return dirs.toArray(new Path[dirs.size()]);
    }

    public boolean existsDir(Path dir) throws DbException {
        return getDirInfoDAO().exists(dir);
    }

    /**
     * Records the directory, and records it as a child of its parent.
     */
    public void createDir(Path dir) throws DbException {
        try {
            // The path is added in its stored form, lower-cased with Locale.US when the repository
            // is not case sensitive, so "Src/Main" becomes "src/main"; the returned id keys the
            // DirInfo entity.
            long dirId = getStringTables().pathDB.add(dir.getPath(caseSensitive));
            // Creates the directory's own DirInfo record under that id before its parent is linked
            // to it.
            new EavEntityCu(getInfDb().get(), CommonSchema.DirInfo.ENTITY, dirId).createPK();
            getDirInfoDAO().addDirToParent(dir);
        } catch (IOException e) {
            // IOException from the string table or database is wrapped so callers handle only
            // DbException.
            throw new DbException(e);
        }
    }

    public boolean isDir(Path path) throws DbException {
        // The root counts as a directory without any lookup.
        return path.isRoot() || existsDir(path);
    }

    /**
     * @return the features stored for the repository, null when none have been stored
     */
    public IndexingFeatures loadIndexingFeatures() throws DbException {
        // The presence of the STORE_DIFFS property marks that features were stored;
        // storeIndexingFeatures always writes both flags. A missing LOC_ENABLED reads as 1, so
        // line counting is on by default.
        if (!hasScanProperty(CommonProperties.STORE_DIFFS.value)) {
            return null;
        }
        IndexingFeatures stored = new IndexingFeatures();
        stored.setStoreDiffs(getScanProperty(CommonProperties.STORE_DIFFS.value, 0) == 1);
        stored.setLocEnabled(getScanProperty(CommonProperties.LOC_ENABLED.value, 1) == 1);
        return stored;
    }

    public void storeIndexingFeatures(IndexingFeatures stored) throws DbException {
        // Each flag is stored as 1 or 0 to match the == 1 tests in loadIndexingFeatures; the
        // in-memory features are left unchanged.
        setScanProperty(CommonProperties.STORE_DIFFS.value, stored.isStoreDiffs() ? 1 : 0);
        setScanProperty(CommonProperties.LOC_ENABLED.value, stored.isLocEnabled() ? 1 : 0);
    }

    /**
     * The features the scanner runs with.
     */
    public void setFeatures(IndexingFeatures features) {
        this.features = features;
    }

    public boolean isStoreDiffs() {
        return features.isStoreDiffs();
    }

    public boolean isLocEnabled() {
        return features.isLocEnabled();
    }

    /**
     * Lines of code per author need the line counts and the stored diffs.
     */
    public boolean isAuthorLocEnabled() {
        // With line counts on but diffs not stored, for example, the result is false.
        return isLocEnabled() && isStoreDiffs();
    }
}
