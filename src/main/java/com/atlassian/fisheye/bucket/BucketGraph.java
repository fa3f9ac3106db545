/*
 * Stores per-repository line-count and revision-count deltas in InfinityDB and turns them into
 * cumulative series for charts. Writes go through addRevision, which maps a date to a bucket using
 * the repository's stored time zone, inserts through InsertIterator from the root Dir, and then
 * empties the shared result cache. Reads go through getBuckets, which fetches or loads a
 * BucketDataCollectionTotalled from a static cache shared by every instance; loading sums the
 * deltas with SumCollector and tallyLoc converts them to running totals, walking sub-branches from
 * their parents for Mercurial repositories. getXYSeries and getPieData wrap those totals in chart
 * objects, and reloadFromRevisionCache wipes the stored data, saves the configured time zone and
 * version, then runs the calculator's blame pass.
 */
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
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.vis.ChartDimension;
import com.evbevex.fisheye.vis.ChartLocation;
import com.evbevex.fisheye.vis.LocChartParams;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Multimap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class BucketGraph {
    private final InfinityDBConnector con;
    /**
     * Period unit of the totals built by tallyLoc and of the empty collection returned when line
     * counting is off; commit dates are mapped to buckets with it.
     */
    public static final PeriodUnit PERIOD_SLURP = PeriodUnit.DAY;

    private final String repname;
    /**
     * Static, so one cache of at most ten results serves every BucketGraph; entries are told apart
     * by repository name and query parameters. The loader sums the raw deltas under the query's
     * path, collapses them under the single formatted label when no breakdown is wanted, and
     * converts them to running totals.
     */
    private static final Cache<CacheKey, BucketDataCollectionTotalled> bucketCache = CacheBuilder.newBuilder().maximumSize(10).build(new CacheLoader<CacheKey, BucketDataCollectionTotalled>() {
        @Override
        public BucketDataCollectionTotalled load(CacheKey key) throws Exception {
            final BucketDataCollectionDiffs diffResult = new SumCollector().getBuckets(new Dir(key.getParams().getPath(), key.getInfdb()), key.getParams());
            if (key.getParams().isNoBreakdown()) {
                diffResult.renameKey(key.getParams().getFormattedLabel());
            }
            try {
                return tallyLoc(key.getRevCache(), diffResult);
            } finally {
                // The key stays in the cache as long as its entry, so the connector and revision
                // cache are dropped once loading ends, whether tallyLoc returned or threw.
                key.clearRefs();
            }
        }
    });
    private final RevisionCache revisionCache;
    private final InfinityDbHandle dbh;

    /**
     * Only repository and params take part in equals and hashCode; the connector and revision
     * cache ride along just to give the loader what it needs, which is why they are not final and
     * can be cleared without changing the key's hash.
     */
    private static class CacheKey {
        private final String repository;
        private final ParameterSetQuery params;
        private InfinityDBConnector infdb;
        private RevisionCache revCache;

        CacheKey(String repository, ParameterSetQuery params, InfinityDBConnector infdb, RevisionCache revCache) {
            this.repository = repository;
            // The key holds ParameterSetQuery.immutableCopyOf(params) instead of the caller's
            // object, since the key's hash and equality depend on params.
            this.params = ParameterSetQuery.immutableCopyOf(params);
            this.infdb = infdb;
            this.revCache = revCache;
        }

        String getRepository() {
            return repository;
        }

        ParameterSetQuery getParams() {
            return params;
        }

        InfinityDBConnector getInfdb() {
            return infdb;
        }

        RevisionCache getRevCache() {
            return revCache;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return params.equals(cacheKey.params) && repository.equals(cacheKey.repository);
        }

        @Override
        public int hashCode() {
            int result = repository.hashCode();
            result = 31 * result + params.hashCode();
            return result;
        }

        public void clearRefs() {
            infdb = null;
            revCache = null;
        }
    }

    public BucketGraph(InfinityDbHandle dbh, String repname, boolean caseSensitive, CommonStringTables commonStringTables, RevisionCache revisionCache) {
        this.dbh = dbh;
        this.con = new InfinityDBConnector(dbh, repname, caseSensitive, commonStringTables);
        this.repname = repname;
        this.revisionCache = revisionCache;
    }

    public void addRevision(final ParameterSetInsertion data)
            throws DbException {
        // Cached totals become stale as soon as data changes, so the cache is invalidated after
        // the insert.
        new InsertIterator().insert(new Dir(Path.ROOT, con), data, -1);
        // Because the cache is static, this clears cached results for every repository, not only
        // this one.
        bucketCache.invalidateAll();
    }

    public void addRevision(final Path path, final String branch, final Date date, final int linecountChange, final int numRevisions, final String commitAuthor, boolean isTrunklike, final long subBranchId)
            throws DbException {
        // The bucket is computed with the time zone stored in the database for this repository,
        // which is read again on every call.
        int bucket = new Period(date, getTimeZone()).getBucket();
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountChange, numRevisions, commitAuthor, isTrunklike, subBranchId));
    }

    public void addRevision(final Path path, final String branch, final Date date, final int linecountChange, final String commitAuthor, boolean isTrunklike, long subBranchId)
            throws DbException {
        // Records the change as exactly one revision.
        addRevision(path, branch, date, linecountChange, 1, commitAuthor, isTrunklike, subBranchId);
    }

    public void addRevision(Path path, String branch, Date date, SumMap<String> linecountByAuthor, String commitAuthor, boolean isTrunklike, int revcount, long subBranchId) throws DbException {
        int bucket = new Period(date, getTimeZone()).getBucket();
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountByAuthor,commitAuthor,revcount,isTrunklike, subBranchId));
    }

    void addRevision(Path path, String branch, int bucket, SumMap<String> linecountByAuthor, String commitAuthor, boolean isTrunklike, long subBranchId) throws DbException {
        // Package-private variant for callers that already hold a bucket number; it records one
        // revision.
        addRevision(new ParameterSetInsertion(path, branch, bucket, linecountByAuthor, commitAuthor, 1, isTrunklike, subBranchId));
    }

    public CalculatedBucketGraphPie getPieData(ParameterSetQuery params, Date date, int maxItems,final Multimap<String,String> rename) throws DbException {
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);
        return new CalculatedBucketGraphPie(date, bucketsAll, getTimeZone(), maxItems, rename, params.getBreakdown(), false);
    }

    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params) throws DbException {
        // Uses the sidebar chart parameters with no date range, one extension and no renames.
        return getXYSeries(params, null, null, ChartLocation.SIDEBAR.getParams(), 1, false, null);
    }

    /**
     * Only the first series is inspected: if it is empty an empty graph is returned, otherwise its
     * last bucket gives the end date as the end of that day, and the chart dimension is left
     * unbounded.
     */
    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params, PeriodUnit periodGraph) throws DbException {
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);
        BucketDataTotalled buckets = bucketsAll.getFirst();
        if (buckets.size() == 0) {
            return new CalculatedBucketGraphXY(params.getBreakdown(), false);
        }
        Date dateEnd = new Date(PeriodUnit.DAY.bucketToEndDate(buckets.getLastBucket(), getTimeZone()));
        LocChartParams locParams = new LocChartParams(new ChartDimension(Integer.MAX_VALUE, Integer.MAX_VALUE), 1);
        return new CalculatedBucketGraphXY(bucketsAll, params.isTrunkLike(), null, dateEnd, repname, locParams, 1, false, null, params.getBreakdown(), false, false);
    }

    public CalculatedBucketGraphXY getXYSeries(ParameterSetQuery params, Date dateStart, Date dateEnd, LocChartParams locParams, int numExtns, boolean change, final Multimap<String,String> rename) throws DbException {
        BucketDataCollectionTotalled bucketsAll = getBuckets(params);
        // An empty collection short-circuits to an empty graph that still carries the requested
        // breakdown.
        if (bucketsAll.collectionCount() <= 0) {
            return new CalculatedBucketGraphXY(params.getBreakdown(), false);
        }
        return new CalculatedBucketGraphXY(bucketsAll, params.isTrunkLike(), dateStart, dateEnd, repname, locParams, numExtns, change, rename, params.getBreakdown(), false, false);
    }

    /**
     * Returns a copy of the cached totals, so callers can change the result without altering what
     * later calls receive. A DbException thrown while loading is unwrapped from Guava's
     * ExecutionException and rethrown as is; any other cause is wrapped in a new DbException.
     */
    public BucketDataCollectionTotalled getBuckets(final ParameterSetQuery params) throws DbException {
        // With line counting turned off no cache or database scan happens, and an empty collection
        // in the stored time zone is returned.
        if (isLocDisabled()) {
            return new BucketDataCollectionTotalled(PERIOD_SLURP, this.getTimeZone());
        }
        BucketDataCollectionTotalled result;
        try {
            result = bucketCache.get(new CacheKey(repname, params, con, revisionCache));
        } catch (ExecutionException e) {
            Logs.APP_LOG.debug("Error encountered while getting buckets for " + params);
            if (e.getCause() instanceof DbException) {
                throw (DbException) e.getCause();
            }
            throw new DbException(e);
        }
        return result.copy();
    }

    /**
     * A missing revision cache counts as enabled.
     */
    private boolean isLocDisabled() {
        return revisionCache != null && !revisionCache.isLocEnabled();
    }

    /**
     * Turns per-bucket deltas into running totals for each label and sub-branch. Example: +5 lines
     * in 1 revision at bucket 10 and -2 lines in 1 revision at bucket 12 give entries (10: change
     * 5, total 5, revs 1) and (12: change -2, total 3, revs 2). Mercurial repositories take the
     * first branch so a child sub-branch can start from its parent's total; all others start every
     * sub-branch at zero.
     */
    private static BucketDataCollectionTotalled tallyLoc(RevisionCache revisionCache, BucketDataCollectionDiffs locChange) throws DbException {
        BucketDataCollectionTotalled locTotals = new BucketDataCollectionTotalled(locChange.getPeriodUnit(), locChange.getTimeZone());
        // Memo of changeset lookups by id, shared across all labels, so each changeset is fetched
        // from the revision cache at most once per tally.
        Map<String, HgChangeSet> changesets = new HashMap<String, HgChangeSet>();
        if (revisionCache != null && revisionCache.getRepositoryType() == ScmType.HG) {
            final HgCache hgCache = (HgCache) revisionCache;
            for (Map.Entry<String, BucketDataDiffs> e1 : locChange.entrySet()) {
                String label = e1.getKey();
                BucketDataDiffs bucketData = e1.getValue();
                BucketDataTotalled newBucketData = new BucketDataTotalled(label);
                locTotals.add(newBucketData);
                // Sub-branches are taken lowest id first from this sorted set; children found
                // while processing are added to it, and the processed set keeps any sub-branch
                // from being handled twice.
                final LongSortedSet pendingSubBranches = new LongAVLTreeSet(bucketData.getSubBranches());
                final LongSet processedSubBranches = new LongOpenHashSet();
                while(!pendingSubBranches.isEmpty()) {
                    final long subBranchId = pendingSubBranches.firstLong();
                    final HgSubBranch subBranch = hgCache.getSubBranch(subBranchId);
                    final BucketData.SubBranchInfo subBranchInfo = initSubBranchInfo(hgCache, subBranchId, subBranch, changesets);
                    int totalLoc = 0, totalRevs = 0;
                    int branchStartBucket = PERIOD_SLURP.dateToBucket(subBranchInfo.getCsBranchStartDate(), locTotals.getTimeZone());
                    // The carried total is read only when the parent sub-branch was already
                    // tallied for this label; otherwise the child starts at zero. The revision
                    // count is never carried, so totalRevs counts only this sub-branch's own
                    // revisions.
                    if (subBranch.getParentCommit() != null) {
                        // this is not the main branch for the label, so calc the previous bucket loc
                        int parentBranchPoint = PERIOD_SLURP.dateToBucket(subBranchInfo.getCsBranchParentDate(), locTotals.getTimeZone()) - 1;
                        final String parentSubBranch = subBranchInfo.getCsBranchParentSubBranch();
                        // The parent sub-branch arrives as a changeset id string and is mapped
                        // through the changeset string table to the numeric id form that
                        // hasSubBranch and getCumulativeLocAtBucket take.
                        final long parentSubBranchId = ((HgCache) revisionCache).getStringTables().changeSetIdDB.find(parentSubBranch);
                        if (newBucketData.hasSubBranch(parentSubBranchId)) {
                            // get previous total loc
                            totalLoc = newBucketData.getCumulativeLocAtBucket(parentSubBranchId, parentBranchPoint);
                        }
                        // add bucket and total loc for previous bucket
                        newBucketData.add(subBranchId, parentBranchPoint, totalLoc, totalRevs, totalLoc, totalRevs);
                    }
                    Int2ObjectSortedMap<BucketDataElement> subBranchLocChange = bucketData.getData(subBranchId);

                    newBucketData.addSubBranchInfo(subBranchId, subBranchInfo);

                    // Skipped when the sub-branch already has a delta in its start bucket, because
                    // the loop below writes that bucket with the carried total already included in
                    // the running sum.
                    if (totalLoc > 0 && !bucketData.hasBucketData(subBranchId, branchStartBucket)) {
                        // add starting commit to baseline for subbranch if not already set
                        newBucketData.add(subBranchId, branchStartBucket, totalLoc, totalRevs, totalLoc, totalRevs);
                    }
                    if (subBranchLocChange != null) {
                        for (Int2ObjectMap.Entry<BucketDataElement> e3 : subBranchLocChange.int2ObjectEntrySet()) {
                            int bucket = e3.getIntKey();
                            BucketDataElement bucketDataElement = e3.getValue();
                            // totalLoc starts from any total carried from the parent, so the
                            // running sum continues from it rather than from zero.
                            totalLoc += bucketDataElement.getLinecountChange();
                            totalRevs += bucketDataElement.getRevcount();
                            newBucketData.add(subBranchId, bucket, bucketDataElement.getLinecountChange(), bucketDataElement.getRevcount(), totalLoc, totalRevs); // add next bucket with diff taken into account
                        }
                    }
                    // Adds a flat entry at the bucket of the sub-branch's last commit so its
                    // series reaches that day even when no lines changed there; a sub-branch whose
                    // total is zero or less gets none.
                    if (totalLoc > 0) {
                        final HgChangeSet csLastSubBranchCommit = (HgChangeSet) revisionCache.getChangeSet(subBranch.getLastCommitOnBranch());
                        final int lastSubBranchBucket = PERIOD_SLURP.dateToBucket(csLastSubBranchCommit.getDate(), locTotals.getTimeZone());
                        if (!newBucketData.hasBucketData(subBranchId, lastSubBranchBucket)) {
                            // add final commit to baseline for subbranch
                            newBucketData.add(subBranchId, lastSubBranchBucket, 0, 0, totalLoc, totalRevs); // add final bucket with 0 change and most recent total
                        }
                    }
                    // queue child sub branches that have not been processed or queued yet
                    for (final long childSubBranch : subBranch.getChildSubBranchIds()) {
                        if (processedSubBranches.contains(childSubBranch) || pendingSubBranches.contains(childSubBranch)) {
                            continue;
                        }
                        pendingSubBranches.add(childSubBranch);
                    }
                    pendingSubBranches.remove(subBranchId);
                    processedSubBranches.add(subBranchId);
                }
            }
        } else {
            for (Map.Entry<String, BucketDataDiffs> e1 : locChange.entrySet()) {
                String label = e1.getKey();
                BucketDataDiffs bucketData = e1.getValue();
                BucketDataTotalled newBucketData = new BucketDataTotalled(label);
                locTotals.add(newBucketData);
                // Each sub-branch's running totals start at zero and follow ascending bucket
                // order, which the sorted per-bucket map supplies.
                for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElement>> e2 : bucketData.entrySet()) {
                    long subBranch = e2.getLongKey();
                    int totalLoc = 0, totalRevs = 0;
                    for (Int2ObjectMap.Entry<BucketDataElement> e3 : e2.getValue().int2ObjectEntrySet()) {
                        int bucket = e3.getIntKey();
                        BucketDataElement bucketDataElement = e3.getValue();
                        totalLoc += bucketDataElement.getLinecountChange();
                        totalRevs += bucketDataElement.getRevcount();
                        newBucketData.add(subBranch, bucket, bucketDataElement.getLinecountChange(), bucketDataElement.getRevcount(), totalLoc, totalRevs); // add next bucket with diff taken into account
                    }
                }
            }
        }
        return locTotals;
    }

    /**
     * Resolves the changesets describing a sub-branch (its own id, the commit it branched from,
     * the merge that ended it and its last commit) through the shared memo.
     */
    private static BucketData.SubBranchInfo initSubBranchInfo(HgCache hgRevCache, long subBranchId, HgSubBranch subBranch, final Map<String, HgChangeSet> changesets) throws DbException {
        return new BucketData.SubBranchInfo(
                subBranchId,
                subBranch,
                getChangeSet(hgRevCache, subBranch.getId(), changesets),
                getChangeSet(hgRevCache, subBranch.getParentCommit(), changesets),
                getChangeSet(hgRevCache, subBranch.getEndingMergeCommit(), changesets),
                getChangeSet(hgRevCache, subBranch.getLastCommitOnBranch(), changesets));
    }

    /**
     * Uses containsKey rather than a null check on get, so an id whose lookup returned null is
     * remembered and not fetched again.
     */
    private static HgChangeSet getChangeSet(HgCache hgRevCache, final String cs, final Map<String, HgChangeSet> changesets) throws DbException {
        if (changesets.containsKey(cs)) {
            return changesets.get(cs);
        }
        final HgChangeSet hgCs = hgRevCache.getChangeSet(cs);
        changesets.put(cs, hgCs);
        return hgCs;
    }


    public List<String> getAvailableExtensions(Path path) throws DbException {
        List<String> extns = con.getAvailableExtns(path);
        // remove the placeholder used for files without an extension
        extns.remove("__NO_EXTENSION__");
        return extns;
    }

    @Override
    public String toString() {
        return "Rep + " + repname;
    }

    public String toStringFull() throws DbException {
        // Renders the whole stored tree, starting at the repository root.
        return new Dir(Path.ROOT, con).toStringFull();
    }

    /**
     * The deletion, the newly saved time zone and the version mark are committed before the scan
     * starts, so later getTimeZone calls return the configured zone; an IOException from the
     * commit is rethrown as a DbException. Status messages track progress and are cleared once
     * calcBlame returns.
     */
    public void reloadFromRevisionCache(final LinecountCalculator linecountCalculator, final RepositoryStatus status) throws DbException {
        bucketCache.invalidateAll();
        Timer timer = new Timer("LOCSCAN");
        Logs.APP_LOG.debug("LOCSCAN: Beginning loc rescan");
        status.setMessage("Pre-calculating line count data: deleting old data");
        con.deleteAllData();
        con.saveTimeZone(AppConfig.getsConfig().getTimezone());
        con.setVersionToCurrent();
        try {
            dbh.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
        status.setMessage("Pre-calculating line count data: starting scan");
        timer.mark("Starting scan");
        linecountCalculator.calcBlame();
        timer.end();
        status.setMessage("");
    }

    InfinityDBConnector getConnector() {
        return this.con;
    }

    public boolean isAtCurrentVersion() throws DbException {
        return con.isAtCurrentVersion();
    }

    public String loadTimeZone() throws DbException {
        return con.loadTimeZone();
    }

    public boolean isRevIdIndexed(final int revid) throws DbException {
        return con.isRevIdIndexed(revid);
    }

    public void setRevIdIndexed(final int revid) throws DbException {
        con.setRevIdIndexed(revid);
    }

    public int getLastRevIdIndexed() throws DbException {
        return con.loadLastRevIdIndexed();
    }

    public TimeZone getTimeZone() throws DbException {
        // Reads the stored zone id on each call; TimeZone.getTimeZone falls back to GMT for an id
        // it does not recognise.
        return TimeZone.getTimeZone(con.loadTimeZone());
    }

    public int getLastChangesetIdIndexed() throws DbException {
        return con.loadLastChangesetIdIndexed();
    }

    public void setLastChangesetIdIndexed(final long id) throws DbException {
        con.setChangesetIdIndexed(id);
    }

    public static class InvalidBucketException extends Exception {
        public InvalidBucketException(String message) {
            super(message);
        }
    }
}
