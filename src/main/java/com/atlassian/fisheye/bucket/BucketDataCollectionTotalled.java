/*
 * Concrete collection of BucketDataTotalled that records line and revision counts under a label,
 * creating the label on first use. getPieValues picks a single sub-branch from the activity at a
 * date's bucket. It then reads each label's cumulative line count there. copy duplicates each
 * label through its own copy.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.util.IntPair;
import com.evbevex.fisheye.util.SumMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntSortedMap;

import java.util.Date;
import java.util.TimeZone;

public class BucketDataCollectionTotalled extends BucketDataCollection<BucketDataTotalled, BucketDataElementTotalled> {

    public BucketDataCollectionTotalled(PeriodUnit periodUnit, TimeZone timeZone) {
        super(periodUnit, timeZone);
    }

    protected BucketDataTotalled getNewBucketData(String label) {
        return new BucketDataTotalled(label);
    }

    protected BucketDataCollectionTotalled getNewBucketDataCollection(PeriodUnit periodUnit, TimeZone timeZone) {
        return new BucketDataCollectionTotalled(periodUnit, timeZone);
    }

    /**
     * Records counts with both totals set to 0.
     */
    public void add(String key, int bucket, int linecount, int revcount, long subBranch) {
        add(key, bucket, linecount, revcount, 0, 0, subBranch);
    }

    /**
     * Creates an empty entry for an unseen key before delegating, so the get below never returns
     * null.
     */
    public void add(String key, int bucket, int linecount, int revcount, int totalLinecount, int totalRevcount, long subBranch) {
        if (!data.containsKey(key)) {
            data.put(key, new BucketDataTotalled(key));
        }
        data.get(key).add(subBranch, bucket, linecount, revcount, totalLinecount, totalRevcount);
    }

    /**
     * Converts the date to a bucket with PERIOD_SLURP. For each label it takes a (bucket, loc)
     * pair per sub-branch, sums loc per sub-branch and tracks which sub-branches reach the latest
     * bucket.
     */
    public Object2IntMap<String> getPieValues(Date date, TimeZone timeZone) {
        Object2IntSortedMap<String> pieValues = new Object2IntAVLTreeMap<String>();
        int targetBucket = BucketGraph.PERIOD_SLURP.dateToBucket(date.getTime(), timeZone);
        SumMap<Long> locTotals = new SumMap<Long>(new Object2IntOpenHashMap<Long>());
        // Starts at 0, so only entries at bucket 0 or later are counted as latest activity.
        int latestBucket = 0;
        LongSortedSet subBranchesWithLatestActivity = new LongAVLTreeSet();
        for (BucketDataTotalled item : data.values()) {
            for (Long2ObjectMap.Entry<IntPair> e : item.getLocTotalsAtBucket(targetBucket).long2ObjectEntrySet()) {
                long subBranch = e.getLongKey();
                int bucket = e.getValue().getFirst();
                int loc = e.getValue().getSecond();
                locTotals.addValue(subBranch, loc);
                if (bucket > latestBucket) {
                    latestBucket = bucket;
                    subBranchesWithLatestActivity.clear();
                    subBranchesWithLatestActivity.add(subBranch);
                } else if (bucket == latestBucket) {
                    subBranchesWithLatestActivity.add(subBranch);
                }
            }
        }
        // Stays 0 when no entries exist or no tied sub-branch has a positive loc total.
        long chosenSubBranch = 0;
        if (subBranchesWithLatestActivity.size() == 1) {
            chosenSubBranch = subBranchesWithLatestActivity.firstLong();
        } else {
            // When several sub-branches share the latest bucket, the one with the largest loc
            // total wins. If sub-branches 1 and 2 both reach bucket 40 with totals 300 and 500, 2
            // is chosen. On a tie the strict > keeps the lower id, because the set iterates in
            // ascending order.
            int largestLoc = 0;
            for (long subBranch : subBranchesWithLatestActivity) {
                int subBranchLoc = locTotals.getInt(subBranch);
                if (subBranchLoc > largestLoc) {
                    largestLoc = subBranchLoc;
                    chosenSubBranch = subBranch;
                }
            }
        }
        // The result is keyed by label in an AVL map, so it iterates in label order.
        for (BucketDataTotalled item : data.values()) {
            pieValues.put(item.getLabel(), item.getCumulativeLocAtBucket(chosenSubBranch, targetBucket));
        }
        return pieValues;
    }

    /**
     * Each label is copied through BucketData.copy, which shares its sub-branch info map with the
     * original.
     */
    public BucketDataCollectionTotalled copy() {
        BucketDataCollectionTotalled copy = new BucketDataCollectionTotalled(periodUnit, timeZone);
        for (BucketDataTotalled entry : data.values()) {
            copy.add(entry.copy());
        }
        return copy;
    }
}
