/*
 * Holds per-sub-branch, per-bucket line and revision counts where each element carries both the
 * change within its bucket and the running totals up to it. Data is added bucket by bucket through
 * add, which sums into an existing element or creates one; adjustStart and adjustEnd insert or
 * reshape edge elements so totals match a known line count at a sub-branch's start or end. Queries
 * use the closest bucket to answer cumulative totals, and combineData merges several instances per
 * sub-branch by summing deltas and recomputing totals from zero.
 */
package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.IntPair;
import com.evbevex.fisheye.util.Pair;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class BucketDataTotalled extends BucketData<BucketDataElementTotalled>
{

public BucketDataTotalled(String label)
{
    super(label);
}

/**
 * Seeds a single element under sub-branch 0.
 */
public BucketDataTotalled(String label, int bucket, int linecount, int revcount, int linecountTotal, int revcountTotal) {
    super(label);
    add(0L, bucket, linecount, revcount, linecountTotal, revcountTotal);
}

/**
 * Returns the running line total of the element getClosestBucket picks for the bucket, or 0 when
 * it finds none, so a sub-branch with no data reads as empty.
 */
public int getCumulativeLocAtBucket(long parentSubBranchId, int bucket) {
    Pair<Integer, BucketDataElementTotalled> element = getClosestBucket(parentSubBranchId, bucket);

    if (element == null) {
        return 0;
    } else {
        return element.getSecond().getTotalLinecount();
    }
}

/**
 * Makes the running line total at bucket equal linecount without adding any revisions.
 */
public void adjustEnd(long subBranchId, int bucket, int linecount) {
    if ((null == data) || !data.containsKey(subBranchId)) {
        return;
    }

    Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = data.get(subBranchId);
    int lastBucket = subBranchData.lastIntKey();

    // Only a bucket at or after the sub-branch's last bucket is adjusted; an earlier one is logged
    // and ignored.
    if (bucket < lastBucket) {
        Logs.APP_LOG.debug("Error in start adjustment: expected bucket < lastBucket, but bucket=" + bucket + ", lastBucket=" + lastBucket);
        return;
    }

    BucketDataElementTotalled dataElement = getBucketData(subBranchId, bucket);
    if (dataElement == null) {
        Pair<Integer, BucketDataElementTotalled> closestBucket = getClosestBucket(subBranchId, bucket);

        BucketDataElementTotalled prevBde;
        if (closestBucket == null) {
            prevBde = new BucketDataElementTotalled(0,0,0,0);
        } else {
            prevBde = closestBucket.getSecond();
        }

        // The new element's change is the gap from the previous total and it inherits the previous
        // revision total, e.g. previous total 100 and linecount 120 give change 20, total 120;
        // with no previous element the baseline is all zeros.
        dataElement = new BucketDataElementTotalled(linecount - prevBde.getTotalLinecount(), 0, linecount, prevBde.getTotalRevcount());
        subBranchData.put(bucket, dataElement);
    } else {
        // For an existing element the gap between linecount and its current total is added as line
        // change, with zero revisions.
        int locChange = linecount - dataElement.getTotalLinecount();
        dataElement.add(locChange, 0);
    }
}

/**
 * Prepends an element before the sub-branch's first bucket holding linecount as both its change
 * and its total.
 */
public void adjustStart(long subBranchId, int bucket, int linecount) {
    if ((null == data) || !data.containsKey(subBranchId)) {
        return;
    }

    Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = data.get(subBranchId);
    int firstBucket = subBranchData.firstIntKey();

    // Only a bucket strictly before the first one is accepted; anything else is logged and
    // ignored.
    if (bucket >= firstBucket) {
        Logs.APP_LOG.debug("Error in start adjustment: expected bucket >= firstBucket, but bucket=" + bucket + ", firstBucket=" + firstBucket);
        return;
    }

    BucketDataElementTotalled dataElement = new BucketDataElementTotalled(linecount, 0, linecount, 0);
    subBranchData.put(bucket, dataElement);

    // The old first bucket's change is reduced by linecount so its running total still follows
    // from the deltas, e.g. first change 50 and adjustStart with 30 give changes 30 then 20,
    // totals 30 then 50.
    BucketDataElementTotalled next = getBucketData(subBranchId, firstBucket);
    next.setLinecountChange(next.getLinecountChange() - linecount);
}

public void add(long subBranch, int bucket, int linecount, int revcount, int linecountTotal, int revcountTotal) throws NullPointerException
{
    BucketDataElementTotalled dataElement = getBucketData(subBranch, bucket);

    // A new element takes the given totals as they are; an existing element only receives the two
    // deltas through its own add, and the totals passed in go unused.
    if (dataElement == null) {
        dataElement = new BucketDataElementTotalled(linecount, revcount, linecountTotal, revcountTotal);
    } else {
        dataElement.add(linecount, revcount);
    }

    data.get(subBranch).put(bucket, dataElement);
}
@Override
public void add(long subBranch, int bucket, BucketDataElementTotalled value)
{
    // Unpacks the element's four counts so it follows the same create-or-sum path.
    add(subBranch, bucket, value.getLinecountChange(), value.getRevcount(), value.getTotalLinecount(), value.getTotalRevcount());
}

   @Override
   protected BucketData<BucketDataElementTotalled> getNewBucketData(String label)
   {
      return new BucketDataTotalled(label);
   }

public int getCumulativeLocAtBucket(int bucket) {
    // Uses the lowest sub-branch id, since the outer map is sorted by id.
    return getCumulativeLocAtBucket(data.firstLongKey(), bucket);
}

public int getCumulativeRevsAtBucket(long subBranchId, int bucket) {
    Pair<Integer, BucketDataElementTotalled> bde = getClosestBucket(subBranchId, bucket);

    if (bde == null) {
        return 0;
    } else {
        return bde.getSecond().getTotalRevcount();
    }
}

@Override
public BucketDataTotalled copy()
{
    // Rebuilds the data by feeding every element's counts to add in sub-branch and bucket order.
    BucketDataTotalled copy = new BucketDataTotalled(label);

    for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElementTotalled>> subBranch : data.long2ObjectEntrySet())
    {
        for (Int2ObjectMap.Entry<BucketDataElementTotalled> element : subBranch.getValue().int2ObjectEntrySet())
        {
            copy.add(subBranch.getLongKey(), element.getIntKey(), element.getValue());
        }
    }
    // the sub-branch info collection is shared, not copied
    copy.subBranchInfoCollection = subBranchInfoCollection;
    return copy;
}

public int getTotalLoc() {
    // Starts below any real bucket so the first sub-branch always replaces it; with no
    // sub-branches the result is 0.
    int latestBucket = Integer.MIN_VALUE, subBranchLoc, loc = 0;

    for (Int2ObjectSortedMap<BucketDataElementTotalled> e : data.values()) {
        int subBranchLatestBucket = e.lastIntKey();
        BucketDataElementTotalled lastBDE = e.get(subBranchLatestBucket);
        subBranchLoc = lastBDE.getTotalLinecount();

        // The sub-branch with the latest last bucket wins, ties going to the larger total; e.g. A
        // ending at bucket 7 with 300 and B ending at bucket 9 with 200 give 200.
        if (subBranchLatestBucket > latestBucket || (subBranchLatestBucket == latestBucket && subBranchLoc > loc)) {
            latestBucket = subBranchLatestBucket;
            loc = subBranchLoc;
        }
    }

    return loc;

}

/**
 * @param targetBucket
 * @return Long2ObjectSortedMap from SubBranchId to (bucket, loc) pairs
 */
public Long2ObjectSortedMap<IntPair> getLocTotalsAtBucket(int targetBucket)
{
    Long2ObjectSortedMap<IntPair> result = new Long2ObjectAVLTreeMap<IntPair>();

    for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElementTotalled>> e : data.long2ObjectEntrySet()) {
        long subBranch = e.getLongKey();
        // Sub-branches for which no closest bucket is found are left out of the result.
        Pair<Integer, BucketDataElementTotalled> subData = getClosestBucket(subBranch, targetBucket);
        if (subData != null) {
            // The pair holds the bucket actually found, which may differ from targetBucket,
            // together with its running line total.
            result.put(subBranch, new IntPair(subData.getFirst(), subData.getSecond().getTotalLinecount()));
        }
    }

    return result;
}

public void addSubBranchInfo(long subBranchId, SubBranchInfo subBranchInfo) {
    subBranchInfoCollection.put(subBranchId, subBranchInfo);
}

@Override
public void addAllValues(BucketData<BucketDataElementTotalled> newData) {
    // A null or empty argument leaves this data unchanged.
    if (newData == null || newData.data.isEmpty()) {
        return;
    }
    
    // With two arguments combineData always builds a fresh map, so clearing data afterwards does
    // not empty the merged result.
    final Long2ObjectSortedMap<Int2ObjectSortedMap<BucketDataElementTotalled>> newDataCollection = combineData(newData, this);
    data.clear();
    data.putAll(newDataCollection);
}

/**
 * Combines several BucketData objects into a single data object, per sub-branch.
 * Elements in the same bucket are summed, and the running totals are recalculated
 * from the summed deltas.
 */
@SuppressWarnings("unchecked")
protected static Long2ObjectSortedMap<Int2ObjectSortedMap<BucketDataElementTotalled>> combineData(BucketData<BucketDataElementTotalled>... data) {
    // With one input its own map is returned, not a copy, so changes to the result reach that
    // input.
    if (data.length == 0) {
        //nothing to combine, so return an empty data object
        return new Long2ObjectAVLTreeMap<Int2ObjectSortedMap<BucketDataElementTotalled>>();
    } else if (data.length == 1) {
        //no need to perform any transform
        return data[0].data;
    }

    // Union of sub-branch ids across all inputs; each id gets its own merged bucket map.
    final LongSet subBranches = new LongOpenHashSet();
    for (BucketData<BucketDataElementTotalled> d : data) {
        subBranches.addAll(d.getSubBranches());
    }

    Long2ObjectSortedMap<Int2ObjectSortedMap<BucketDataElementTotalled>> combinedData = new Long2ObjectAVLTreeMap<Int2ObjectSortedMap<BucketDataElementTotalled>>();

    for (long subBranch : subBranches) {
        Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = new Int2ObjectAVLTreeMap<BucketDataElementTotalled>();
        combinedData.put(subBranch, subBranchData);

        List<Queue<Int2ObjectMap.Entry<BucketDataElementTotalled>>> queues = new ArrayList<Queue<Int2ObjectMap.Entry<BucketDataElementTotalled>>>();
        for (BucketData<BucketDataElementTotalled> aData : data) {
            Int2ObjectSortedMap<BucketDataElementTotalled> d = aData.getData(subBranch);
            // Sub-branches absent or empty in an input get no queue, so every queue in the list
            // has a head to peek.
            if (d == null || d.isEmpty()) {
                continue;
            }
            // Entries come from a sorted map, so each queue holds its buckets in ascending order,
            // which the merge below relies on.
            Queue<Int2ObjectMap.Entry<BucketDataElementTotalled>> queue = new LinkedList<Int2ObjectMap.Entry<BucketDataElementTotalled>>(d.int2ObjectEntrySet());
            queues.add(queue);
        }

        // Running totals restart at zero for each sub-branch and are rebuilt from deltas alone;
        // the inputs' stored totals are not read.
        int totalLoc = 0;
        int totalRevs = 0;
        final Set<Queue> emptyQueues = new HashSet<Queue>();

        while (!queues.isEmpty()) {
            //get the earliest pending bucket
            emptyQueues.clear();

            // The smallest head bucket across all queues is the next output bucket.
            int nextBucket = Integer.MAX_VALUE;
            for (Queue<Int2ObjectMap.Entry<BucketDataElementTotalled>> q : queues) {
                nextBucket = Math.min(nextBucket, q.peek().getIntKey());
            }

            //combine data from all queues
            int locChange = 0;
            int revChange = 0;
            // Every queue whose head sits at that bucket is popped and its deltas summed, e.g. A
            // {3:+10, 5:+4} and B {3:+2, 8:+1} give 3: change 12 total 12, 5: change 4 total 16,
            // 8: change 1 total 17.
            for (Queue<Int2ObjectMap.Entry<BucketDataElementTotalled>> q : queues) {
                if (q.peek().getIntKey() == nextBucket) {
                    final BucketDataElementTotalled e = q.remove().getValue();
                    if (q.isEmpty()) {
                        emptyQueues.add(q);
                    }
                    totalLoc += e.getLinecountChange();
                    totalRevs+= e.getRevcount();
                    locChange += e.getLinecountChange();
                    revChange += e.getRevcount();
                }
            }
            // Drained queues are removed after the pass rather than during it, since the list is
            // being iterated; the loop ends when none remain.
            queues.removeAll(emptyQueues);
            subBranchData.put(nextBucket, new BucketDataElementTotalled(locChange, revChange, totalLoc, totalRevs));
        }
    }

    return combinedData;
}
}
