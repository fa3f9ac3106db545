/*
 * Reads and writes per-path line and revision counts, split into period buckets, in an InfinityDB
 * item space, plus an info area that holds the schema version, time zone and indexing progress.
 * Insertion spreads one revision over rows for each author, the wildcard author, the file's
 * extension and the wildcard extension, and adds to any counts already stored. Trunk-like
 * revisions also get rows under the trunk-like branch. Retrieval methods scan the rows under a key
 * prefix and feed them into a BucketDataCollectionDiffs that uses day periods in the stored time
 * zone. Path ids and directory listings come from the shared string tables and directory info.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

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
 * Handles access to the buckets database.
 */
public class InfinityDBConnector
{
    /**
     * Schema version of the bucket data: isAtCurrentVersion compares the stored value with it, and
     * setVersionToCurrent writes it.
     */
    private static final int VERSION = 17;
    private final InfinityDbHandle dbh;
    private final String repname;
    private final CommonDirInfoDAO dirInfo;
    private final boolean caseSensitive;
    private final CommonStringTables commonStringTables;

    InfinityDBConnector(InfinityDbHandle dbh, String repname, boolean caseSensitive, CommonStringTables commonStringTables)
    {
        this.dbh = dbh;
        this.commonStringTables = commonStringTables;
        this.repname = repname;
        // The directory info is built on the same handle, string tables and case setting as this
        // connector.
        dirInfo = new CommonDirInfoDAO(dbh, commonStringTables, caseSensitive);
        this.caseSensitive = caseSensitive;
    }

    ////////////////////////////////////////////////////////////////////
    //
    // INFO TABLE METHODS
    //
    ////////////////////////////////////////////////////////////////////

    /**
     * Save an attribute of the Bucketdata Info table.
     *
     * @param attribute the attribute which to save the value for
     * @param value the value to save
     * @throws com.evbevex.fisheye.rep.DbException if there is a problem
     */
    void saveBucketdataInfo(_Attribute attribute, int value) throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            // The key is the info entity followed by the attribute, so each attribute holds one
            // value.
            cu.append(CommonSchema.E_BUCKETDATA_INFO).append(attribute);

            // The key ends at pl and the value is appended after it; update receives that boundary
            // along with cu.
            int pl = cu.length();
            cu.append(value);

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

    private BucketDataCollectionDiffs getNewBucketDataCollection() throws DbException
    {
        // If no zone was saved, loadTimeZone returns an empty string, and TimeZone.getTimeZone
        // treats an unknown ID as GMT, so days are then cut in GMT.
        return new BucketDataCollectionDiffs(PeriodUnit.DAY, TimeZone.getTimeZone(loadTimeZone()));
    }

    ////////////////////////////////////////////////////////////////////
    //
    // INSERTION METHODS
    //
    ////////////////////////////////////////////////////////////////////

    void addToData(long pathID, ParameterSetInsertion params, _Attribute attribute) throws DbException
    {
        // add all the author's line counts to the buckets
        int totalLinecount = 0;
        // Example: line counts {alice=10, bob=5} with commit author carol and 1 revision. alice
        // gets 10 lines and 0 revisions, bob gets 5 and 0, carol gets 0 and 1 from the second
        // step, and __ALL_AUTHORS__ gets 15 and 1.
        for (Object2IntMap.Entry<String> element : params.getLinecountByAuthor().object2IntEntrySet())
        {
            String author = element.getKey();
            int linecount = element.getIntValue();
            totalLinecount+= linecount;
            // Only the commit author's row carries the revisions, so each revision is counted once
            // per author series. Both names were lower-cased by ParameterSetInsertion, so equals
            // matches them.
            int revcount =  (author.equals(params.getCommitAuthor()) ? params.getNumRevisions() : 0);

            addToData(pathID, params, author, linecount, revcount, attribute);
        }

        // if the commit author didn't also do the line changes, we still need to inform the bucket about the new revision
        if (!(params.getLinecountByAuthor().keySet().contains(params.getCommitAuthor())))
        {
            addToData(pathID, params, params.getCommitAuthor(), 0, params.getNumRevisions(), attribute);
        }

        // zero line counts will pass through just so we get the right wildcard author buckets
        if (!params.getLinecountByAuthor().containsKey("__ALL_AUTHORS__"))
        {
            // totalLinecount sums every author's lines. If the map already holds the wildcard key,
            // the loop has already written that row, and another call here would add its lines a
            // second time.
            addToData(pathID, params, "__ALL_AUTHORS__", totalLinecount, params.getNumRevisions(), attribute);
        }
    }

    private void addToData(long pathID, ParameterSetInsertion params, String author, int linecount, int revcount, _Attribute attribute) throws DbException
    {
        // Each author row is written twice: once under the file's own extension (for example
        // ".java" or "__NO_EXTENSION__") and once under the wildcard extension. Both
        // single-extension and all-extension queries then find a stored row.
        addToData(pathID, params, author, linecount, revcount, params.getExtension(), attribute);
        addToData(pathID, params, author, linecount, revcount, "__ALL_EXTENSIONS__", attribute);
    }

    private void addToData(long pathID, ParameterSetInsertion params, String author, int linecount, int revcount, String extn, _Attribute attribute) throws DbException
    {
        addToData(pathID, params.getBranch(), author, extn, params.getBucket(), linecount, revcount, attribute, params.getSubBranchId());

        // trunk-like data is additionally saved under a special branch, unless it is that branch
        // already (a trunk-like revision on no named branch)
        if (params.isTrunklike() && !ParameterSet.TRUNKLIKE_BRANCH.equals(params.getBranch()))
        {
            // This doubles the writes again, so one author can produce up to four rows for one
            // revision.
            addToData(pathID, "__TRUNKLIKE__", author, extn, params.getBucket(), linecount, revcount, attribute, params.getSubBranchId());
        }
    }

    private void addToData(long pathID, String branch, String author, String extn, int bucket, int linecount, int revcount, _Attribute attribute, long subBranch)
            throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            // The key runs entity, path, attribute, branch, extension, author, sub-branch, bucket.
            // The retrieval methods read sub-branch, bucket, line count and revision count after
            // their prefixes in exactly this order.
            cu.append(CommonSchema.E_BUCKET_DATA_NEW).append(pathID).append(attribute).append(branch).append(extn).append(author).append(subBranch).append(bucket);

            int pl = cu.length();
            // When an entry exists under the full key, its stored counts are read and added, so
            // repeated inserts build up. For example, stored 10 lines and 1 revision plus 4 lines
            // and 1 revision gives 14 and 2.
            if (db.next(cu, pl))
            {
                // add up the line counts
                int offset = pl;
                linecount += cu.longAt(offset);
                offset = cu.skipLong(offset);
                revcount += cu.longAt(offset);
            }
            // Cutting back to the key makes the sums replace the values just read instead of being
            // appended after them.
            cu.setLength(pl);
            cu.append(linecount).append(revcount);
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

    ////////////////////////////////////////////////////////////////////
    //
    // RETRIEVAL METHODS
    //
    ////////////////////////////////////////////////////////////////////

    void dataToString(long pathID, String dirPrefix, StringBuffer sb, _Attribute attribute) throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            // The prefix stops at the attribute, so every branch, extension and author row for
            // this path is visited.
            cu.append(CommonSchema.E_BUCKET_DATA_NEW).append(pathID).append(attribute);

            int prefix = cu.length();
            String previousString = "";
            while (db.next(cu, prefix))
            {
                String thisString = dirPrefix;
                int offset = prefix;
                // The header is built from the first three fields after the prefix: branch,
                // extension, author.
                thisString += "[" + cu.stringAt(offset) + ", ";
                offset = cu.skipString(offset);
                thisString += cu.stringAt(offset) + ", ";
                offset = cu.skipString(offset);
                thisString += cu.stringAt(offset) + "] ";
                // only start a new line when the branch/extension/author header changes
                if (!thisString.equals(previousString))
                {
                    sb.append("\n").append(thisString);
                    previousString = thisString;
                }
                offset = cu.skipString(offset);
                // Each entry appends "subBranch-bucket=[lines,revs] ". For example, sub-branch 0,
                // bucket 42, 7 lines and 2 revisions give "0-42=[7,2] ".
                sb.append(cu.longAt(offset)).append("-");
                offset = cu.skipLong(offset);
                sb.append(cu.longAt(offset)).append("=[");
                offset = cu.skipLong(offset);
                sb.append(cu.longAt(offset)).append(",");
                offset = cu.skipLong(offset);
                sb.append(cu.longAt(offset)).append("] ");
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

    BucketDataCollectionDiffs getBuckets(long pathID, ParameterSetQuery params, String key, _Attribute attribute) throws DbException
    {
        // using key explicitly so we can prefix it
        return getBucketsNoStack(pathID, params, key, attribute);
    }

    BucketDataCollectionDiffs getBuckets(long pathID, ParameterSetQuery params, _Attribute attribute) throws DbException
    {
        // The breakdown picks the label for each series. The "all" flags choose between a prefix
        // scan over stored values and exact lookups for each listed value.
        switch (params.getBreakdown())
        {
            case NONE:
                return getBucketsNoStack(pathID, params, "", attribute);
            case EXTN:
                if (params.isAllExtensions())
                    return getBucketsByExtn(pathID, params, attribute);
                else
                    return getBucketsForSpecifiedExtns(pathID, params, attribute);
            case USER:
            case AUTHOR:
                if (params.isAllAuthors())
                    return getBucketsByAuthor(pathID, params, attribute);
                else
                    return getBucketsForSpecifiedAuthors(pathID, params, attribute);
            default:
                return getNewBucketDataCollection(); // this code can never be reached
        }
    }

    BucketDataCollectionDiffs getBucketsNoStack(long pathID, ParameterSetQuery params, String key, _Attribute attribute) throws DbException
    {
        // these are stored separately, so we need to grab them all and accumulate them
        BucketDataCollectionDiffs bucketDataCollection = getNewBucketDataCollection();

        _Cu cu = _Cu.alloc();
        try
        {
            for (String author : params.getAuthors())
            {
                for (String extn : params.getExtensions())
                {
                    // A single cu is shared by all lookups; addBucketData clears it each time and
                    // does not dispose it, so this method keeps ownership.
                    addBucketData(pathID, bucketDataCollection, attribute, params.getBranch(), extn, author, key, cu);
                }
            }
            return bucketDataCollection;
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    private void addBucketData(long pathID, BucketDataCollectionDiffs bucketDataCollection, _Attribute attribute, String branch, String extn, String author, String label, _Cu cu) throws DbException
    {
        // The clear is needed because callers reuse cu across calls. The prefix ends at the
        // author, so every sub-branch and bucket row for this branch, extension and author is
        // read.
        cu.clear().append(CommonSchema.E_BUCKET_DATA_NEW).append(pathID).append(attribute).append(branch).append(extn).append(author);
        int prefix = cu.length();
        _ItemSpace db = dbh.get();
        try
        {
            while (db.next(cu, prefix))
            {
                int offset = prefix;
                long subBranch = cu.longAt(offset);
                offset = cu.skipLong(offset);
                // The values are stored as longs and narrowed to int here.
                int bucket = (int) cu.longAt(offset);
                offset = cu.skipLong(offset);
                int linecount = (int) cu.longAt(offset);
                offset = cu.skipLong(offset);
                int revcount = (int) cu.longAt(offset);
                // The caller's label, not the stored author or extension, decides which series the
                // counts join.
                bucketDataCollection.add(label, bucket, linecount, revcount, subBranch);
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
    }

    BucketDataCollectionDiffs getBucketsByAuthor(long pathID, ParameterSetQuery params, _Attribute attribute) throws DbException
    {
        // User breakdown requires access to the buckets for all authors for a particular extension
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            BucketDataCollectionDiffs bucketDataCollection = getNewBucketDataCollection();

            for (String extn : params.getExtensions())
            {
                // The prefix ends at the extension, so every author stored under it is read. The
                // author becomes the label, which gives one series per author, summed over the
                // listed extensions.
                cu.clear().append(CommonSchema.E_BUCKET_DATA_NEW).append(pathID).append(attribute).append(params.getBranch()).append(extn);

                int prefix = cu.length();
                while (db.next(cu, prefix))
                {
                    int offset = prefix;
                    String author = cu.stringAt(offset);
                    offset = cu.skipString(offset);
                    long subBranch = cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int bucket = (int) cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int linecount = (int) cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int revcount = (int) cu.longAt(offset);

                    bucketDataCollection.add(author, bucket, linecount, revcount, subBranch);
                }
            }
            return bucketDataCollection;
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

    BucketDataCollectionDiffs getBucketsForSpecifiedAuthors(long pathID, ParameterSetQuery params, _Attribute attribute) throws DbException
    {
        // Stacked Author breakdown which covers specified authors only - this is stored separately, so we need to use a non-stacking method
        _Cu cu = _Cu.alloc();
        try
        {
            BucketDataCollectionDiffs bucketDataCollection = getNewBucketDataCollection();

            for (String extn : params.getExtensions())
            {
                for (String author : params.getAuthors())
                {
                    // Labelling by author puts each listed extension's rows into the same series
                    // for that author.
                    addBucketData(pathID, bucketDataCollection, attribute, params.getBranch(), extn, author, author, cu);
                }
            }
            return bucketDataCollection;
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    BucketDataCollectionDiffs getBucketsByExtn(long pathID, ParameterSetQuery params, _Attribute attribute) throws DbException
    {
        // Extension breakdown over all extensions, including only the targeted authors
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            BucketDataCollectionDiffs bucketDataCollection = getNewBucketDataCollection();

            // The prefix ends at the branch, so all extensions and authors on the branch are
            // scanned, and the author filter is applied row by row.
            cu.clear().append(CommonSchema.E_BUCKET_DATA_NEW).append(pathID).append(attribute).append(params.getBranch());

            int prefix = cu.length();
            while (db.next(cu, prefix))
            {
                int offset = prefix;
                String extn = cu.stringAt(offset);
                offset = cu.skipString(offset);
                String author = cu.stringAt(offset);
                // Rows for authors outside the target set are skipped before the rest of the entry
                // is read.
                if (params.isTargetAuthor(author))
                {
                    offset = cu.skipString(offset);
                    long subBranch = cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int bucket = (int) cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int linecount = (int) cu.longAt(offset);
                    offset = cu.skipLong(offset);
                    int revcount = (int) cu.longAt(offset);

                    // Labelling by the stored extension gives one series per extension.
                    bucketDataCollection.add(extn, bucket, linecount, revcount, subBranch);
                }
            }
            return bucketDataCollection;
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

    BucketDataCollectionDiffs getBucketsForSpecifiedExtns(long pathID, ParameterSetQuery params, _Attribute attribute) throws DbException
    {
        // Stacked Extn breakdown which covers specified extensions only - this is stored separately, so we need to use a non-stacking method
        _Cu cu = _Cu.alloc();
        try
        {
            BucketDataCollectionDiffs bucketDataCollection = getNewBucketDataCollection();

            for (String extn : params.getExtensions())
            {
                for (String author : params.getAuthors())
                {
                    // Labelling by extension gives one series per listed extension, summed over
                    // the listed authors.
                    addBucketData(pathID, bucketDataCollection, attribute, params.getBranch(), extn, author, extn, cu);
                }
            }
            return bucketDataCollection;
        }
        finally
        {
            _Cu.dispose(cu);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    // DATABASE MANAGEMENT METHODS
    //
    ////////////////////////////////////////////////////////////////////

    /**
     * Deletes all data from the database.
     *
     * @throws com.evbevex.fisheye.rep.DbException if there is a problem
     */
    void deleteAllData() throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            // Both entities are emptied by repeatedly finding the next entry under the prefix and
            // deleting it. This also removes the extension cache, the version, the time zone and
            // the indexing marks, so isAtCurrentVersion returns false afterwards.
            cu.append(CommonSchema.E_BUCKETDATA_INFO);
            int pl = cu.length();

            while (db.next(cu, pl))
                db.delete(cu);

            cu.clear().append(CommonSchema.E_BUCKET_DATA_NEW);
            pl = cu.length();

            while (db.next(cu, pl))
                db.delete(cu);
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

    boolean isAtCurrentVersion() throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();

        try
        {
            cu.clear().append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_DB_VERSION);
            int pl = cu.length();

            if (db.next(cu, pl))
            {
                // The version value sits right after the key prefix.
                int dbVersion = (int) cu.longAt(pl);
                if (dbVersion == VERSION)
                    return true;

                Logs.APP_LOG.info("[" + repname + "] Linecount database at version " + dbVersion + ", upgrading to version " + VERSION + "");
                // Both an outdated version and a missing one return false; only the log message
                // differs.
                return false;
            }
            else
            {
                Logs.APP_LOG.info("[" + repname + "] No linecount database exists, creating at version " + VERSION);
                return false;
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

    void setVersionToCurrent() throws DbException
    {
        saveBucketdataInfo(CommonSchema.BucketDataInfo.A_BUCKET_DB_VERSION, VERSION);
    }

    String loadTimeZone() throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();

        try
        {
            cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_TIMEZONE);

            int pl = cu.length();
            // An empty string means no zone has been saved; getNewBucketDataCollection passes it
            // on as is.
            if (!db.next(cu, pl))
                return "";
            return cu.stringAt(pl);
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

    void saveTimeZone(TimeZone timeZone) throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();
        try
        {
            cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_TIMEZONE);

            int pl = cu.length();
            cu.append(timeZone.getID());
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

    public int loadLastRevIdIndexed() throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();

        try
        {
            cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_LAST_REV_ID_INDEXED);

            int pl = cu.length();
            // -1 means nothing is indexed yet, so any revision id of 0 or more counts as not
            // indexed.
            if (!db.next(cu, pl))
                return -1;
            int minIndexed = (int) cu.longAt(pl);
            return minIndexed;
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

    public int loadLastChangesetIdIndexed() throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();

        try
        {
            cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_LAST_CHANGESET_ID_INDEXED);

            int pl = cu.length();
            if (!db.next(cu, pl))
                return -1;
            int minIndexed = (int) cu.longAt(pl);
            return minIndexed;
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

    public boolean isRevIdIndexed(int revid) throws DbException
    {
        int min = loadLastRevIdIndexed();
        // Example: stored 20 means revids 20 and 5 are indexed, and 21 is not.
        return revid <= min;
    }

    public void setRevIdIndexed(int revid) throws DbException
    {
        int lastRevIdIndexed = loadLastRevIdIndexed();
        // The mark only moves forward. With 20 stored, a call with 15 writes nothing.
        if (revid > lastRevIdIndexed)
        {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc();

            try
            {
                cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_LAST_REV_ID_INDEXED);

                int pl = cu.length();
                cu.append(revid);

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
    }

    public void setChangesetIdIndexed(long commitId) throws DbException
    {
        int lastBranchPointCommitIndexed = loadLastChangesetIdIndexed();
        // The same forward-only rule applies to changesets; the stored long is read back as an int
        // by loadLastChangesetIdIndexed.
        if (commitId > lastBranchPointCommitIndexed)
        {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc();

            try
            {
                cu.append(CommonSchema.E_BUCKETDATA_INFO).append(CommonSchema.BucketDataInfo.A_BUCKET_LAST_CHANGESET_ID_INDEXED);

                int pl = cu.length();
                cu.append(commitId);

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
    }

    public List<String> getAvailableExtns(Path path) throws DbException
    {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc();

        try
        {
            // The id comes through pathDB.add, the same call the indexing methods use.
            long pathId = getPathId(path);

            List<String> extns = new ArrayList<String>();
            cu.append(CommonSchema.E_BUCKET_DATA_NEW).append(pathId).append(CommonSchema.BucketDataNew.A_EXTENSIONS);
            int prefix = cu.length();

            while (db.next(cu, prefix))
            {
                // The extension is the element right after the prefix, as written by
                // addToExtensionCache.
                extns.add(cu.stringAt(prefix));
            }
            return extns;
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

    public long getPathId(Path path) throws DbException
    {
        return commonStringTables.pathDB.add(path.getPath(caseSensitive));
    }

    public String getPath(long pathId) throws DbException
    {
        return commonStringTables.pathDB.get(pathId);
    }

    public LongList getSubdirIDs(long pathId) throws DbException
    {
        _ItemSpace db = dbh.get();
        EavEntityCu eav = new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, pathId);

        // The sorted set merges child directory and child file ids into one ascending list, with
        // each id appearing once.
        LongSortedSet ids = new LongAVLTreeSet();
        try
        {
            ids.addAll(eav.getLongs(CommonSchema.DirInfo.A_CHILD_DIRS));
            ids.addAll(eav.getLongs(CommonSchema.DirInfo.A_CHILD_FILES));
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }

        return new LongArrayList(ids);
    }

    public long addFileToIndex(Path path) throws IOException, DbException
    {
        // The path is registered with its parent in the directory info first; then its id comes
        // from pathDB.add, as in getPathId.
        dirInfo.addFileToParent(path);
        return commonStringTables.pathDB.add(path.getPath(caseSensitive));
    }

    public long addDirToIndex(Path path) throws IOException, DbException
    {
        dirInfo.addDirToParent(path);
        return commonStringTables.pathDB.add(path.getPath(caseSensitive));
    }

    public void addToExtensionCache(long pathId, String extension) throws DbException
    {
        _Cu cu = _Cu.alloc();
        try
        {
             // The key ends with the extension and no value is appended; getAvailableExtns reads
             // that last element back.
             cu.append(CommonSchema.E_BUCKET_DATA_NEW).append(pathId).append(CommonSchema.BucketDataNew.A_EXTENSIONS).append(extension);
            dbh.get().insert(cu);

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
}
