package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbmbeb4c._Attribute;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Bucket rows live under E_BUCKET_DATA_NEW. The key runs pathId, entity type, branch, extension,
 * author, sub-branch, bucket, and linecount and revcount follow the key. Every scan below decodes
 * the key in that order. A change to the layout needs a new VERSION so that isAtCurrentVersion
 * reports the stored data as outdated.
 */
public class InfinityDBConnector {

    /**
     * If the stored version differs from this value, isAtCurrentVersion returns false.
     */
    private static final int VERSION = 17;  // the version of the bucket schema

    private final InfinityDbHandle dbh;
    private final String repname;
    private final CommonDirInfoDAO dirInfo;
    private final boolean caseSensitive;
    private final CommonStringTables commonStringTables;

    /**
     * Construct a connector
     *
     * @param dbh the InfinityDB database from which to recover data
     * @param repname the name of the repository from which bucket data is stored
     * @param caseSensitive the case sensitivity of the repository
     * @param commonStringTables the string tables used to map paths to ids
     */
    InfinityDBConnector(InfinityDbHandle dbh, String repname, final boolean caseSensitive, CommonStringTables commonStringTables) {
        this.dbh = dbh;
        this.commonStringTables = commonStringTables;
        this.repname = repname;
        dirInfo = new CommonDirInfoDAO(dbh, commonStringTables, caseSensitive);
        this.caseSensitive = caseSensitive;

    }

    void closeDB() throws DbException {
        try {
            dbh.close();
        } catch (IOException e) {
            throw new DbException("Error reading database", e);
        }
    }

    void commitDB() throws DbException {
        try {
            dbh.commit();
        } catch (IOException e) {
            throw new DbException("Error committing to database", e);
        }
    }

    private void deleteObject(Object o) throws DbException {
        try {
            dbh.get().deleteSubspace(o, true);
        } catch (IOException e) {
            throw new DbException("Error reading database", e);
        }
    }

    private void insert(_Cu pk) throws DbException {
        try {
            dbh.get().insert(pk);
        } catch (IOException e) {
            throw new DbException("Error reading database", e);
        }
    }

    /**
     * Fill the given cu with data associated by position starting at the end of the cu
     *
     * @param cu the cu to fill
     * @param start the position at which to start the search
     * @return true if data was successfully found and written
     * @throws DbException if there was an error reading from the database
     */
    private boolean retrieve(_Cu cu, int start) throws DbException {
        try {
            return dbh.get().next(cu, start);
        } catch (IOException e) {
            throw new DbException("Error reading from database", e);
        }
    }

    /**
     * Fill the given cu with the key associated by position to the key given in param cu and range then
     * return a success flag.
     *
     * @param db the database to read from
     * @param cu the cu in which the search will be initialized and the next entry placed
     * @param range the length of the cu which the cu must match for it to be a viable next entry
     * @return true if a key was successfully found and written
     * @throws DbException if there was an error reading from the database
     */
    private boolean next(_ItemSpace db, _Cu cu, int range) throws DbException {
        try {
            return db.next(cu, range);
        } catch (IOException e) {
            throw new DbException("Error reading from database", e);
        }
    }

    private void update(_Cu pk, _Cu data) throws DbException {
        try {
            // set the length to insert after the end of the existing content
            int pl = pk.length();
            pk.append(data);
            dbh.get().update(pk, pl);

        } catch (IOException e) {
            throw new DbException("Error updating database", e);
        }
    }

    void saveBucketdataInfo(_Attribute a, int i, _Cu pk) throws DbException {
        update(pk.clear().append(CommonSchema.E_BUCKETDATA_INFO).append(a),
                _Cu.alloc().append(i));
    }

    /**
     * Reads the first value after the given key as an int. Returns -1 when there is none, which
     * callers treat as nothing indexed yet.
     */
    private int loadInt(_Cu pk) throws DbException {
        int pl = pk.length();
        if (retrieve(pk, pl)) {
            return (int) pk.longAt(pl);
        }
        return -1;
    }

    private BucketDataCollectionDiffs getNewBucketDataCollection() throws DbException {
        // Every collection uses day buckets in the zone stored by saveTimeZone.
        return new BucketDataCollectionDiffs(PeriodUnit.DAY, TimeZone.getTimeZone(loadTimeZone()));
    }

    void addToData(long pathId, ParameterSetInsertion params, _Attribute entityType) throws DbException {
        // we need to store totals for each user, others and all authors

        int totalLinecount = 0;
        // Revisions go only to the commit author's row; other authors get their line changes with
        // revcount 0. Example: a commit by alice with {alice: 10, bob: 5} and 2 revisions writes
        // alice (10, 2), bob (5, 0) and __ALL_AUTHORS__ (15, 2).
        for (Object2IntMap.Entry<String> ent : params.getLinecountByAuthor().object2IntEntrySet()) {
            String author = ent.getKey();
            int linecount = ent.getIntValue();
            totalLinecount += linecount;
            int revcount = author.equals(params.getCommitAuthor()) ? params.getNumRevisions() : 0;
            addToData(pathId, params, author, linecount, revcount, entityType);
        }

        //If the committer made no changes within the range, update the totals against them to make
        // sure the committer is accounted for
        if (!params.getLinecountByAuthor().keySet().contains(params.getCommitAuthor())) {
            addToData(pathId, params, params.getCommitAuthor(), 0, params.getNumRevisions(), entityType);
        }
        //ensure all authors total is account for. This cannot be assumed with the above addition
        //the committer may not be the sum of all the changeset
        if (!params.getLinecountByAuthor().containsKey("__ALL_AUTHORS__")) {
            addToData(pathId, params, "__ALL_AUTHORS__", totalLinecount, params.getNumRevisions(), entityType);
        }
    }


    /**
     * update the linecount data against a single author
     *
     * @param pathId    the current working directory
     * @param params    the parameters of the commit
     * @param author    the author whose stats are being indexed
     * @param linecount the increment to add to their linecount
     * @param revcount  the increment to add to their revcount
     * @param entityType the entity type of the increment
     */
    private void addToData(long pathId, ParameterSetInsertion params, String author, int linecount, int revcount, _Attribute entityType) throws DbException {
        //update the total
        addToData(pathId, params, author, linecount, revcount, params.getExtension(), entityType);
        //update the all total
        addToData(pathId, params, author, linecount, revcount, "__ALL_EXTENSIONS__", entityType);
    }


    /**
     * update the linecount data against a single person
     *
     * @param pathId    the current working directory
     * @param params    the parameters of the commit
     * @param extension the extension row being indexed
     * @param author    the author row being indexed
     * @param linecount the increment to add to their linecount
     * @param revcount  the increment to add to their revcount
     * @param entityType the entity type of the increment
     * @throws DbException on any database error
     */
    private void addToData(long pathId, ParameterSetInsertion params, String author, int linecount, int revcount, String extension, _Attribute entityType) throws DbException {
        //update the branch total
        addToData(pathId, params.getBranch(), author, extension, params.getBucket(), linecount, revcount, entityType, params.getSubBranchId());
        //update the default branch for trunklike branches
        if (params.isTrunklike()) {
            // On trunklike branches, one author increment writes up to four rows. These are its
            // extension and __ALL_EXTENSIONS__, each under both the branch and __TRUNKLIKE__.
            addToData(pathId, "__TRUNKLIKE__", author, extension, params.getBucket(), linecount, revcount, entityType, params.getSubBranchId());
        }
    }


    /**
     * update the row in the bucket database
     *
     * @param pathId    the current working directory
     * @param branch    the branch being processed
     * @param author    the author for the row being appended to
     * @param extension the extension for the row being appended to
     * @param bucket    the bucket the data is for
     * @param linecount the linecount to increment with
     * @param revcount  the revcount to incremtn with
     * @param entityType the entity type of the increment
     * @throws DbException on any database error
     */
    private void addToData(long pathId, String branch, String author, String extension, int bucket, int linecount, int revcount, _Attribute entityType, long subBranch) throws DbException {
        // The key order must match what getBucketsByAuthor, getBucketsByExtn, addBucketData and
        // dataToString decode.
        _Cu pk = _Cu.alloc();
        pk.append(CommonSchema.E_BUCKET_DATA_NEW)
                .append(pathId)
                .append(entityType)
                .append(branch)
                .append(extension)
                .append(author)
                .append(subBranch)
                .append(bucket);

        // work out the total revs and linecount for the existing row
        // add the new figures then upsert them again
        int pl = pk.length();
        // This is a read-modify-write: existing counts are added to the increments, so applying
        // the same change twice counts it twice. The compound += narrows each stored long to int.
        if (retrieve(pk, pl)) {
            int i = pl;
            linecount += pk.longAt(i);
            i = pk.skipLong(i);
            revcount += pk.longAt(i);
        }
        // save off the linecount and revcounts
        pk.setLength(pl);
        // The read left the old counts after pl. The length is cut back to pl first, so the new
        // counts follow the key directly instead of the old values.
        update(pk, _Cu.alloc().append(linecount).append(revcount));

    }

    void dataToString(long pathId, String myPath, StringBuffer sb, _Attribute entityType) throws DbException {
        _Cu pk = _Cu.alloc();
        pk.append(CommonSchema.E_BUCKET_DATA_NEW).append(pathId).append(entityType);
        int ns = pk.length();        // ns: length of noise space part of key
        String prevkey = "";
        _ItemSpace db = dbh.get();
        // Scans every row for this path and entity type. A header line is written only when the
        // branch, extension or author changes, then each row is written as
        // sub-branch-bucket=[linecount,revcount].
        while (next(db, pk, ns)) {
            int i = ns;
            String key = myPath + "[" + pk.stringAt(i) + ", ";
            i = pk.skipString(i);
            key += pk.stringAt(i) + ", ";
            i = pk.skipString(i);
            key += pk.stringAt(i) + "] ";
            if (!key.equals(prevkey)) {
                sb.append("\n").append(key);
                prevkey = key;
            }
            i = pk.skipString(i);
            sb.append(pk.longAt(i)).append("-");              // sub branch
            i = pk.skipLong(i);
            sb.append(pk.longAt(i)).append("=");                // bucket
            //display linecount/revcount alongside
            i = pk.skipLong(i);
            sb.append("[").append(pk.longAt(i)).append(",");           // linecount
            i = pk.skipLong(i);
            sb.append(pk.longAt(i)).append("] ");               // revcount

        }
    }

    /**
     * Given a path ID and a query, return a collection of all buckets with authors who match
     * the search criteria within the selection
     *
     * @param pathId the path under which to retrieve buckets (e.g. the database path ID for the file "/foo/bar.jj")
     * @param params the parameters defining the query
     * @param key the label under which the buckets are collected
     * @return a BucketDataCollection of bucket-mapped data corresponding to the search criteria
     * @throws com.evbevex.fisheye.rep.DbException on any database error
     */
    BucketDataCollectionDiffs getBuckets(long pathId, ParameterSetQuery params, String key, _Attribute entityType) throws DbException {
        return getBucketsNoStack(pathId, params, key, entityType);
    }

    BucketDataCollectionDiffs getBuckets(long pathId, ParameterSetQuery params, _Attribute entityType) throws DbException {
        // SUBDIR and any other breakdown get an empty collection here; Dir handles SUBDIR itself
        // by recursing per child.
        switch (params.getBreakdown()) {
            case USER:
            case AUTHOR:
                if (params.isAllAuthors()) {          //the author isnt specified, use the all authors total
                    return getBucketsByAuthor(pathId, params, entityType);
                } else {                                    //always return user breakdown per user
                    return getBucketsForSpecifiedAuthors(pathId, params, entityType);
                }
            case EXTN:
                if (params.isAllExtensions()) {       //the extension isnt specified, use the all chart total
                    return getBucketsByExtn(pathId, params, entityType);
                } else {                                    //always return extension breakdown per extension
                    return getBucketsForSpecifiedExtns(pathId, params, entityType);
                }
            case NONE:
                // All rows are summed under one empty label.
                return getBucketsNoStack(pathId, params, "", entityType);
            default:
                return getNewBucketDataCollection();
        }
    }


    BucketDataCollectionDiffs getBucketsNoStack(long pathId, ParameterSetQuery params, String key, _Attribute entityType) throws DbException {
        // Every author and extension pair is summed under the single label passed as key.
        BucketDataCollectionDiffs bucketdatacollection = getNewBucketDataCollection();
        // One pk is reused across addBucketData calls, and each call clears it first.
        _Cu pk = _Cu.alloc();
        //always return user breakdown per user()
        for (String authorTarget : params.getAuthors()) {
            for (String ext : params.getExtensions()) {
                addBucketData(pathId, bucketdatacollection, entityType, params.getBranch(), ext, authorTarget, key, pk);
            }
        }
        return bucketdatacollection;
    }

    private void addBucketData(long pathId, BucketDataCollectionDiffs bucketdatacollection, _Attribute entityType, String branch, String extension, String author, String label, _Cu pk) throws DbException {
        pk.clear().append(CommonSchema.E_BUCKET_DATA_NEW).append(pathId).append(entityType).append(branch).append(extension)
                .append(author);

        // The scan is limited to keys that share the branch, extension and author. Beneath them it
        // walks every sub-branch and bucket.
        int ns = pk.length();
        _ItemSpace db = dbh.get();
        while (next(db, pk, ns)) {
            int i = ns;
            long subBranch = pk.longAt(i);
            i = pk.skipLong(i);
            int bucket = (int) pk.longAt(i);
            i = pk.skipLong(i);
            int linecount = (int) pk.longAt(i);
            i = pk.skipLong(i);
            int revcount = (int) pk.longAt(i);
            bucketdatacollection.add(label, bucket, linecount, revcount, subBranch);
        }
    }

    /**
     * return a collection of buckets grouped by the author name
     *
     * @param pathId     the path id to return data for
     * @param params     the parameters to return data for
     * @param entityType the entity type to return data for
     * @return a bucket data collection
     * @throws DbException if an error occurs while attempting retreive data from the database
     */
    BucketDataCollectionDiffs getBucketsByAuthor(long pathId, ParameterSetQuery params, _Attribute entityType) throws DbException {
        _Cu pk = _Cu.alloc();
        BucketDataCollectionDiffs bucketdatacollection = getNewBucketDataCollection();
        for (String ext : params.getExtensions()) {
            pk.clear().append(CommonSchema.E_BUCKET_DATA_NEW)
                    .append(pathId)
                    .append(entityType)
                    .append(params.getBranch())
                    .append(ext);
            int ns = pk.length();
            _ItemSpace db = dbh.get();
            // Author is the first free key component. So every author stored for this extension
            // becomes its own label, including the __ALL_AUTHORS__ row written by addToData.
            while (next(db, pk, ns)) {
                int i = ns;
                String author = pk.stringAt(i);
                i = pk.skipString(i);
                long subBranch = pk.longAt(i);
                i = pk.skipLong(i);
                int bucket = (int) pk.longAt(i);
                i = pk.skipLong(i);
                int linecount = (int) pk.longAt(i);
                i = pk.skipLong(i);
                int revcount = (int) pk.longAt(i);
                bucketdatacollection.add(author, bucket, linecount, revcount, subBranch);
            }
        }
        return bucketdatacollection;
    }


    /**
     * return a collection of buckets grouped the specified authors
     *
     * @param pathId     the path id to return buckets for
     * @param params     theq parameter to return data for
     * @param entityType the entity type to return data for
     * @return a bucket data collection containing the requested data
     * @throws DbException if a database error occurs obtianing data
     */
    BucketDataCollectionDiffs getBucketsForSpecifiedAuthors(long pathId, ParameterSetQuery params, _Attribute entityType) throws DbException {
        _Cu pk = _Cu.alloc();
        BucketDataCollectionDiffs bucketdatacollection = getNewBucketDataCollection();
        //always return user breakdown per user()
        for (String ext : params.getExtensions()) {
            for (String authorTarget : params.getAuthors()) {
                addBucketData(pathId, bucketdatacollection, entityType, params.getBranch(), ext, authorTarget, authorTarget, pk);
            }
        }
        return bucketdatacollection;
    }

    BucketDataCollectionDiffs getBucketsByExtn(long pathId, ParameterSetQuery params, _Attribute entityType) throws DbException {
        _Cu pk = _Cu.alloc();
        BucketDataCollectionDiffs bucketdatacollection = getNewBucketDataCollection();
        pk.clear().append(CommonSchema.E_BUCKET_DATA_NEW)
                .append(pathId)
                .append(entityType)
                .append(params.getBranch());
        int ns = pk.length();
        _ItemSpace db = dbh.get();
        // Walks every extension under the branch, including __ALL_EXTENSIONS__, and keeps only
        // rows whose author passes isTargetAuthor. The rest of the key is decoded only for those
        // rows.
        while (next(db, pk, ns)) {
            int i = ns;
            String extension = pk.stringAt(i);
            i = pk.skipString(i);
            String author = pk.stringAt(i);
            if (params.isTargetAuthor(author)) {
                i = pk.skipString(i);
                long subBranch = pk.longAt(i);
                i = pk.skipLong(i);
                int bucket = (int) pk.longAt(i);
                i = pk.skipLong(i);
                int linecount = (int) pk.longAt(i);
                i = pk.skipLong(i);
                int revcount = (int) pk.longAt(i);
                bucketdatacollection.add(extension, bucket, linecount, revcount, subBranch);

            }
        }
        return bucketdatacollection;
    }

    BucketDataCollectionDiffs getBucketsForSpecifiedExtns(long pathId, ParameterSetQuery params, _Attribute entityType) throws DbException {
        _Cu pk = _Cu.alloc();
        BucketDataCollectionDiffs bucketdatacollection = getNewBucketDataCollection();
        for (String extensionTarget : params.getExtensions()) {
            for (String author : params.getAuthors()) {
                addBucketData(pathId, bucketdatacollection, entityType, params.getBranch(), extensionTarget, author, extensionTarget, pk);
             }
        }
        return bucketdatacollection;
    }


    void deleteAllData() throws DbException {
        deleteObject(CommonSchema.E_BUCKETDATA_INFO);
        // The extension cache rows share this prefix, so they are removed as well.
        deleteObject(CommonSchema.E_BUCKET_DATA_NEW);
    }


    boolean isAtCurrentVersion() throws DbException {
        _Cu pk = _Cu.alloc();
        pk.clear()
                .append(CommonSchema.E_BUCKETDATA_INFO)
                .append(CommonSchema.A_BUCKET_DB_VERSION);
        int pl = pk.length();
        if (retrieve(pk, pl)) {
            final int dbVersion = (int) pk.longAt(pl);
            // Only an exact match counts as current; any other stored version, older or newer,
            // returns false.
            if (dbVersion == VERSION) {
                return true;
            }
            // this is not an error since we will just upgrade to the latest
            Logs.CONSOLE.info("[" + repname + "] Linecount database at version " + dbVersion + ", upgrading to version " + VERSION + "");
            return false;
        }
        // A missing entry also returns false.
        Logs.CONSOLE.info("[" + repname + "] No linecount database exists, creating at version " + VERSION);
        return false;
    }

    void setVersionToCurrent() throws DbException {
        _Cu pk = _Cu.alloc();
        saveBucketdataInfo(CommonSchema.A_BUCKET_DB_VERSION, VERSION, pk);
    }


    String loadTimeZone() throws DbException {
        _Cu pk = _Cu.alloc();
        pk.clear()
                .append(CommonSchema.E_BUCKETDATA_INFO)
                .append(CommonSchema.A_BUCKET_TIMEZONE);
        int pl = pk.length();
        if (retrieve(pk, pl)) {
            return pk.stringAt(pl);
        }
        // Returns the empty string when no zone has been saved.
        return "";
    }

    void saveTimeZone(TimeZone tz) throws DbException {
        update(_Cu.alloc().append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.A_BUCKET_TIMEZONE),
                _Cu.alloc().append(tz.getID()));
    }


    /**
     * Returns -1 if none have been indexed yet
     */
    public int loadLastRevIdIndexed() throws DbException {
        final _Cu pk = _Cu.alloc();
        pk.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.A_BUCKET_LAST_REV_ID_INDEXED);
        return loadInt(pk);
    }

    public int loadLastChangesetIdIndexed() throws DbException {
        final _Cu key = _Cu.alloc();
        key.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.A_BUCKET_LAST_CHANGESET_ID_INDEXED);
        return loadInt(key);
    }

    public boolean isRevIdIndexed(int er_revId) throws DbException {
        final int last = loadLastRevIdIndexed();
        // The value is -1 when nothing is stored, so no id of 0 or above counts as indexed.
        return er_revId <= last;
    }


    public void setRevIdIndexed(int er_revId) throws DbException {
        final int last = loadLastRevIdIndexed();
        // This setter only moves the mark forward; an older or equal id leaves the stored value
        // alone.
        if (er_revId > last) {
            final _Cu pk;
            pk = _Cu.alloc().clear().append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.A_BUCKET_LAST_REV_ID_INDEXED);
            update(pk, _Cu.alloc().append(er_revId));
        }
    }

    public void setChangesetIdIndexed(long ct_changesetId) throws DbException {
        final int last = loadLastChangesetIdIndexed();
        // The stored mark is read back through loadInt, which narrows it to int. Only ids within
        // int range compare and read back intact.
        if (ct_changesetId > last) {
            final _Cu pk;
            pk = _Cu.alloc().clear().append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.A_BUCKET_LAST_CHANGESET_ID_INDEXED);
            update(pk, _Cu.alloc().append(ct_changesetId));
        }
    }

    
    public List<String> getAvailableExtns(Path path) throws DbException{
        final long pathId = getPathId(path);
        List<String> extns = new ArrayList<String>();

        // A_EXTENSIONS sits where the entity type goes in bucket rows, so these keys never match
        // the A_DATA or A_CACHE scans.
        _Cu key = _Cu.alloc().append(CommonSchema.E_BUCKET_DATA_NEW).append(pathId).append(CommonSchema.A_EXTENSIONS);
        final int prefLen = key.length();        
        _ItemSpace db = dbh.get();
        while (next(db, key, prefLen)) {
            extns.add(key.stringAt(prefLen));
        }
        return extns;
    }


    public long getPathId(Path path) throws DbException {
        return commonStringTables.pathDB.add(path.getPath(caseSensitive));
    }

    public String getPath(long pathId) throws DbException {
        return commonStringTables.pathDB.get(pathId);

    }

    public LongList getSubdirIDs(long pathID) throws DbException {
        _ItemSpace db = dbh.get();
        EavEntityCu eavEntityCu = new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, pathID);
        // A sorted set merges child directories and child files and drops duplicates, and the
        // result comes out in ascending id order. Because files are included, Dir recursions visit
        // file nodes too.
        LongSortedSet list = new LongAVLTreeSet();

        try {
            list.addAll(eavEntityCu.getLongs(CommonSchema.DirInfo.A_CHILD_DIRS));
            list.addAll(eavEntityCu.getLongs(CommonSchema.DirInfo.A_CHILD_FILES));
        } catch (IOException e) {
            throw new DbException(e);
        }


        return new LongArrayList(list);        
    }

    public long addFileToIndex(Path path) throws IOException, DbException {
        dirInfo.addFileToParent(path);
        return commonStringTables.pathDB.add(path.getPath(caseSensitive));
    }

    public long addDirToIndex(Path dir) throws IOException, DbException {
        dirInfo.addDirToParent(dir);
        return commonStringTables.pathDB.add(dir.getPath(caseSensitive));
    }

    public void addToExtensionCache(long pathId, String extension) throws DbException {
        //Build a new key for the extension cache
        _Cu key = _Cu.alloc()
                .append(CommonSchema.E_BUCKET_DATA_NEW)
                    .append(pathId)
                    .append(CommonSchema.A_EXTENSIONS)
                    .append(extension);

        // The key is stored with no value; its presence marks the extension. The key is not used
        // after dispose.
        insert(key);
        key.dispose();

    }

}
