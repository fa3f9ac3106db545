package com.atlassian.fisheye.bucket;

import com.atlassian.fisheye.hg.HgCache;
import com.atlassian.fisheye.hg.HgSubBranch;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.LRUCache;
import com.evbevex.fisheye.util.LRUCacheStrong;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.vis.ChartDimension;
import com.evbevex.fisheye.vis.ChartLocation;
import com.evbevex.fisheye.vis.LocChartParams;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Pre-computes line-count statistics for one repository in its infinity DB. Queries go through an
 * LRU cache that is shared by every instance.
 */
public class BucketGraph {

    private final InfinityDBConnector con;
    public static final PeriodUnit PERIOD_SLURP = PeriodUnit.DAY;
    /**
     * Name of the repository that this BucketGraph is pre-computing statistics for.
     */
    private final String repname;
    /**
     * This cache is static and shared by all repositories; keys are prefixed with the repository
     * name so entries don't collide. Any insertion or rescan in any repository expires every
     * entry, including other repositories' entries.
     */
    private static final LRUCache<String, BucketDataCollectionTotalled> bucketCache = new LRUCacheStrong<String, BucketDataCollectionTotalled>(10, null);
    private final RevisionCache cache;
    private CommonStringTables commonStringTables;

    /**
     * Creates a BucketGraph for the repository with the specified name, backed by its infinity DB and
     * using the specified revision cache implementation.
     */
    public BucketGraph(InfinityDbHandle dbh, String repname, boolean caseSensitive, CommonStringTables commonStringTables, RevisionCache cache) {
        con = new InfinityDBConnector(dbh, repname, caseSensitive, commonStringTables);
        this.repname = repname;
        this.cache = cache;
        this.commonStringTables = commonStringTables;
    }

    public void commit() throws DbException {
        con.commitDB();
    }

    /**
     * @param data for insertion.
     */
    public void addRevision(ParameterSetInsertion data) throws DbException {
        // Expire after the insert so that no later getBuckets call returns totals that miss this
        // revision.
        new InsertIterator().insert(new Dir(new Path(), con), data, -1);
        bucketCache.expireAll();
    }

    /**
     * Adds a revision.
     *
     * @param path            Logically shouldn't be null.
     * @param date            date for adding linecount
     * @param linecountChange number of lines to add or remove
     * @param numRevisions    number of revisions this change set represents
     * @param commitAuthor    author of the commit
     */
    public void addRevision(Path path, String branch, Date date, int linecountChange,
                            int numRevisions, String commitAuthor, boolean isTrunklike, long subBranchId) throws DbException {
        // Buckets are derived in the time zone stored in the DB, not the JVM default. The zone is
        // reloaded on every call.
        int bucket = new Period(date, getTimeZone()).getBucket();
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountChange, numRevisions, commitAuthor, isTrunklike, subBranchId));
    }

    /**
     * Adds a single revision to the graph.
     *
     * @param path            relative path to file being added, for example /trunk/src/bink.java.
     * @param date            date for adding linecount
     * @param linecountChange number of lines to add or remove
     * @param commitAuthor    author of the commit
     */
    public void addRevision(Path path, String branch, Date date, int linecountChange, String commitAuthor, boolean isTrunklike, long subBranchId) throws DbException {
        addRevision(path, branch, date, linecountChange, 1, commitAuthor, isTrunklike, subBranchId);
    }

    /**
     * Adds a single revision.
     *
     * @param path            Logically shouldn't be null.
     * @param bucket          bucket for adding linecount
     * @param linecountChange number of lines to add or remove
     * @param commitAuthor    author of the commit
     */
    void addRevision(Path path, String branch, int bucket, int linecountChange,
                     String commitAuthor, boolean isTrunklike, long subBranchId) throws DbException {
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountChange, 1, commitAuthor, isTrunklike, subBranchId));
    }

    /**
     * Adds a revision.
     *
     * @param path              Logically shouldn't be null.
     * @param date              date for adding linecount
     * @param linecountByAuthor linecount changes by author
     * @param commitAuthor      author of the commit
     */
    public void addRevision(Path path, String branch, Date date, SumMap<String> linecountByAuthor, String commitAuthor,
                                 boolean isTrunklike, int revcount, long subBranchId) throws DbException {
        int bucket = new Period(date, getTimeZone()).getBucket();
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountByAuthor, commitAuthor, revcount, isTrunklike, subBranchId));
    }

    /**
     * Adds a single revision.
     *
     * @param path              Logically shouldn't be null.
     * @param bucket            bucket for adding linecount
     * @param linecountByAuthor linecount changes by author
     * @param commitAuthor      author of the commit
     */
    void addRevision(Path path, String branch, int bucket, SumMap<String> linecountByAuthor, String commitAuthor,
                                 boolean isTrunklike, long subBranchId) throws DbException {
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountByAuthor, commitAuthor, 1, isTrunklike, subBranchId));
    }



    public CalculatedBucketGraphPie getPieData(ParameterSetQuery params, Date date2, int maxItems, final MultiMap<String, String> rename) throws DbException {
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);

        CalculatedBucketGraphPie result = new CalculatedBucketGraphPie(date2, bucketsAll, getTimeZone(),
                maxItems, rename, params.getBreakdown(), false);
        return result;
    }

    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params) throws DbException {
        return getXYSeries(params, null, null, ChartLocation.SIDEBAR.getParams(), 1, false, null);
    }

    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params, PeriodUnit periodGraph) throws DbException {
        // list over dates
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);

        // now we want to present the data as an XYSeries.
        BucketDataTotalled buckets = bucketsAll.getFirst();

        if (buckets.size() == 0) {
            return new CalculatedBucketGraphXY(params.getBreakdown(), false);
        }

        // End date is the end of the last day bucket, so the whole final day is included.
        Date dateEnd = new Date(PERIOD_SLURP.bucketToEndDate(buckets.getLastBucket(), getTimeZone()));
        LocChartParams locParams = new LocChartParams(new ChartDimension(Integer.MAX_VALUE, Integer.MAX_VALUE), 1);
        CalculatedBucketGraphXY result = new CalculatedBucketGraphXY(bucketsAll, params.isTrunkLike(), null,
                dateEnd, repname, locParams, 1, false, null, params.getBreakdown(), false, false);

        return result;
    }

    /**
     * Retrieves the CalculatedBucketGraphXY by series.
     *
     * @param params   the parameter set query to get.
     * @param date1
     * @param date2
     * @param maxItems maximum number of items to show.
     * @return the calculated graph object.
     * @throws DbException for database errors.
     */
    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params, Date date1, Date date2, LocChartParams locParams,
                                               int maxItems, boolean isChange, MultiMap<String, String> rename) throws DbException {
        // list over dates
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);

        // A result with no series at all becomes an empty graph.
        if (bucketsAll.collectionCount() <= 0) {
            return new CalculatedBucketGraphXY(params.getBreakdown(), false);
        }

        CalculatedBucketGraphXY result = new CalculatedBucketGraphXY(bucketsAll, params.isTrunkLike(), date1, date2, repname,
                locParams, maxItems, isChange, rename, params.getBreakdown(), false, false);

        return result;
    }

    /**
     * Delivers a copy of the BucketCollection, as calculated by the parameters of the query.
     */
    public BucketDataCollectionTotalled getBuckets(final ParameterSetQuery params) throws DbException {
        // A null revision cache counts as line counts being enabled. When they are disabled, the
        // DB and the cache are not touched.
        if (isLocDisabled()) {
            return new BucketDataCollectionTotalled(PERIOD_SLURP, getTimeZone());
        }

        BucketDataCollectionTotalled result;

        // Two queries share a cache entry whenever their toString values match, so toString must
        // tell apart every query that yields different data.
        final String key = repname + ": " + params.toString();
        final TimeZone timeZone = getTimeZone();

        try {
            result = bucketCache.get(key, new LRUCache.ValueFactory<String, BucketDataCollectionTotalled>() {
                public BucketDataCollectionTotalled createValue() throws Exception {
                    SumCollector sumCollector = new SumCollector();

                    BucketDataCollectionDiffs result = sumCollector.getBuckets(new Dir(params.getPath(), con), params);
                    // With no breakdown, the single series is relabelled with the query's
                    // formatted label.
                    if (params.isNoBreakdown()) {
                        result.renameKey(params.getFormattedLabel());
                    }

                    return tallyLoc(result);
                }

                public void updateValue(String key, BucketDataCollectionTotalled data) throws Exception {
                }
            });
        } catch (LRUCache.ValueFactoryException e) {
            if (e.getCause() instanceof DbException) {
                throw (DbException) e.getCause();
            }
            // fall back to an empty collection
            Logs.APP_LOG.warn("Error encountered while getting buckets for " + params, e);
            // Any other failure while computing turns into an empty result and is logged with its
            // cause.
            result = new BucketDataCollectionTotalled(PERIOD_SLURP, timeZone);
        }

        // return a copy so the cached value is not modified by callers
        return result.copy();
    }

    private boolean isLocDisabled() {
        return cache != null && !cache.isLocEnabled();
    }

    /**
     * Turns per-bucket diffs into running totals for each label and sub-branch. For example, diffs
     * of +10, +5 and -3 in buckets 1, 2 and 3 give cumulative line counts of 10, 15 and 12. Hg
     * sub-branches start from their parent's total; other repository types start every sub-branch
     * at 0.
     */
    private BucketDataCollectionTotalled tallyLoc(BucketDataCollectionDiffs locChange) throws DbException {
        BucketDataCollectionTotalled locTotals = new BucketDataCollectionTotalled(locChange.getPeriodUnit(), locChange.getTimeZone());

        // Changesets are looked up at most once per call, even when they are shared across
        // sub-branches and labels.
        Map<String, HgChangeSet> changesets = new HashMap<String, HgChangeSet>();
        if (isHgRepo()) {
            HgCache hgCache = (HgCache) cache;

            for (Map.Entry<String, BucketDataDiffs> e: locChange.entrySet()) {
                String label = e.getKey();
                BucketDataDiffs bucketData = e.getValue();
                BucketDataTotalled newBucketData = new BucketDataTotalled(label);
                locTotals.add(newBucketData);

                // Sub-branches are processed lowest id first. Children found through
                // getChildSubBranchIds are queued even when they have no diffs of their own.
                LongSortedSet pendingSubBranches = new LongAVLTreeSet(bucketData.getSubBranches());
                LongSet processedSubBranches = new LongOpenHashSet();
                while (!pendingSubBranches.isEmpty()) {
                    long subBranchId = pendingSubBranches.firstLong();
                    HgSubBranch subBranch = hgCache.getSubBranch(subBranchId);
                    BucketData.SubBranchInfo subBranchInfo = initSubBranchInfo(subBranchId, subBranch, changesets);

                    int totalLoc = 0;
                    int totalRevs = 0;
                    int branchStartBucket = PeriodUnit.DAY.dateToBucket(subBranchInfo.getCsBranchStartDate(), locTotals.getTimeZone());
                    if (subBranch.getParentCommit() != null) {
                        // start one day-bucket before the parent changeset, carrying over the parent's cumulative loc
                        int parentBranchPoint = PeriodUnit.DAY.dateToBucket(subBranchInfo.getCsBranchParentDate(), locTotals.getTimeZone()) - 1;
                        String parentSubBranch = subBranchInfo.getCsBranchParentSubBranch();
                        long parentSubBranchId = commonStringTables.changeSetIdDB.find(parentSubBranch);
                        // The parent's total is carried over only if the parent sub-branch was
                        // already added to this series; otherwise the branch starts at 0.
                        if (newBucketData.hasSubBranch(parentSubBranchId)) {
                            totalLoc = newBucketData.getCumulativeLocAtBucket(parentSubBranchId, parentBranchPoint);
                        }

                        // The seed point is written even when the carried total is 0.
                        newBucketData.add(subBranchId, parentBranchPoint, totalLoc, totalRevs, totalLoc, totalRevs);
                    }

                    Int2ObjectSortedMap<BucketDataElement> subBranchLocChange = bucketData.getData(subBranchId);
                    newBucketData.addSubBranchInfo(subBranchId, subBranchInfo);
                    // The branch start is marked only when a positive total was carried in, and
                    // only if the start bucket has no data of its own.
                    if (totalLoc > 0 && !bucketData.hasBucketData(subBranchId, branchStartBucket)) {
                        // mark the start of the branch unless it already has data at that bucket
                        newBucketData.add(subBranchId, branchStartBucket, totalLoc, totalRevs, totalLoc, totalRevs);
                    }

                    // A queued child may have no diffs under this label, which gives null here.
                    if (subBranchLocChange != null) {
                        for (Int2ObjectMap.Entry<BucketDataElement> e3: subBranchLocChange.int2ObjectEntrySet()) {
                            int bucket = e3.getIntKey();
                            BucketDataElement bucketDataElement = e3.getValue();
                            // The map is sorted by bucket, so each bucket records the total up to
                            // and including itself.
                            totalLoc += bucketDataElement.getLinecountChange();
                            totalRevs += bucketDataElement.getRevcount();

                            newBucketData.add(subBranchId, bucket, bucketDataElement.getLinecountChange(), bucketDataElement.getRevcount(), totalLoc, totalRevs);
                        }
                    }

                    // add an end point at the last commit on the branch only if totalLoc > 0
                    if (totalLoc > 0) {
                        HgChangeSet csLastSubBranchCommit = (HgChangeSet) cache.getChangeSet(subBranch.getLastCommitOnBranch());
                        int lastSubBranchBucket = PeriodUnit.DAY.dateToBucket(csLastSubBranchCommit.getDate(), locTotals.getTimeZone());
                        if (!newBucketData.hasBucketData(subBranchId, lastSubBranchBucket)) {  // don't override existing data
                            newBucketData.add(subBranchId, lastSubBranchBucket, 0, 0, totalLoc, totalRevs);
                        }
                    }

                    for (long childSubBranch: subBranch.getChildSubBranchIds()) {
                        // A sub-branch is never queued twice. The current id is still pending
                        // while its children are scanned, so a self-reference is not re-added, and
                        // the loop ends after each id is processed once.
                        if (!processedSubBranches.contains(childSubBranch) && !pendingSubBranches.contains(childSubBranch)) {
                            pendingSubBranches.add(childSubBranch);
                        }
                    }

                    pendingSubBranches.remove(subBranchId);
                    processedSubBranches.add(subBranchId);
                }
            }
        }
        else {
            // Each sub-branch is totalled on its own from 0, with no carry-over from a parent.
            for (Map.Entry<String, BucketDataDiffs> e: locChange.entrySet()) {
                String label = e.getKey();
                BucketDataDiffs bucketData = e.getValue();
                BucketDataTotalled newBucketData = new BucketDataTotalled(label);
                locTotals.add(newBucketData);
                for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElement>> e2: bucketData.entrySet()) {
                    long subBranch = e2.getLongKey();

                    int totalLoc = 0;
                    int totalRevs = 0;
                    for (Int2ObjectMap.Entry<BucketDataElement> e3: e2.getValue().int2ObjectEntrySet()) {
                        int bucket = e3.getIntKey();
                        BucketDataElement bucketDataElement = e3.getValue();
                        totalLoc += bucketDataElement.getLinecountChange();
                        totalRevs += bucketDataElement.getRevcount();
                        newBucketData.add(subBranch, bucket, bucketDataElement.getLinecountChange(), bucketDataElement.getRevcount(), totalLoc, totalRevs);
                    }
                }
            }
        }
        return locTotals;
    }

    private boolean isHgRepo() {
        return cache != null && cache.getRepositoryType() == ScmType.HG;
    }

    private BucketData.SubBranchInfo initSubBranchInfo(long subBranchId, HgSubBranch subBranch, Map<String, HgChangeSet> changesets) throws DbException {
        return new BucketData.SubBranchInfo(subBranchId, subBranch,
                    getChangeSet(subBranch.getId(), changesets),
                    getChangeSet(subBranch.getParentCommit(), changesets),
                    getChangeSet(subBranch.getEndingMergeCommit(), changesets),
                    getChangeSet(subBranch.getLastCommitOnBranch(), changesets));
    }

    private HgChangeSet getChangeSet(String cs, Map<String, HgChangeSet> changesets) throws DbException {
        // A null result is remembered too, because presence is checked with containsKey rather
        // than by testing for a null value.
        if (changesets.containsKey(cs)) {
            return changesets.get(cs);
        }
        else {
            HgChangeSet hgCs = (HgChangeSet) cache.getChangeSet(cs);
            changesets.put(cs, hgCs);
            return hgCs;
        }
    }

    public List<String> getAvailableExtensions(Path path) throws DbException {
        List<String> extns = con.getAvailableExtns(path);
        // This removes only the first occurrence of the no-extension placeholder.
        extns.remove("__NO_EXTENSION__");
        return extns;
    }

    public String toString() {
        return "Rep + " + repname;
    }

    public String toStringFull() throws DbException {
        return new Dir(new Path(), con).toStringFull();
    }

    public static class InvalidBucketException extends Exception {
        public InvalidBucketException(String message) {
            super(message);
        }
    }

    /**
     * The order matters. The cache is cleared, old data is deleted, and the zone and version are
     * written and committed before the scan repopulates the DB. The zone saved here is the one the
     * scan's bucket calculations read back through getTimeZone.
     */
    public void reloadFromRevisionCache(LinecountCalculator linecountCalculator, RepositoryStatus status) throws DbException {
        bucketCache.expireAll();
            
        Timer timer = new Timer("LOCSCAN");
        Logs.APP_LOG.debug("LOCSCAN: Beginning loc rescan");
        status.setMessage("Pre-calculating line count data: deleting old data");
        con.deleteAllData();
        con.saveTimeZone(AppConfig.getsConfig().getTimezone());
        con.setVersionToCurrent();
        con.commitDB();


        status.setMessage("Pre-calculating line count data: starting scan");
        timer.mark("Starting scan");
        linecountCalculator.calcBlame();

        timer.end();
        status.setMessage("");

    }

    InfinityDBConnector getConnector() {
        return con;
    }

    public boolean isAtCurrentVersion() throws DbException {
        return con.isAtCurrentVersion();
    }

    public String loadTimeZone() throws DbException {
        return con.loadTimeZone();
    }

    public boolean isRevIdIndexed(int revid) throws DbException {
        return con.isRevIdIndexed(revid);
    }

    public void setRevIdIndexed(int revid) throws DbException {
        con.setRevIdIndexed(revid);
    }

    public int getLastRevIdIndexed() throws DbException {
        return con.loadLastRevIdIndexed();
    }

    public TimeZone getTimeZone() throws DbException {
        // Unrecognised zone ids fall back to GMT, as TimeZone.getTimeZone does.
        return TimeZone.getTimeZone(con.loadTimeZone());
    }

    public int getLastChangesetIdIndexed() throws DbException {
        return con.loadLastChangesetIdIndexed();
    }

    public void setLastChangesetIdIndexed(long id) throws DbException {
        con.setChangesetIdIndexed(id);
    }

}
