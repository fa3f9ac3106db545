/*
 * Keeps one label's time-series data as a two-level sorted map from sub-branch id to bucket number
 * to element, along with per-sub-branch changeset info. Subclasses define how add and addAllValues
 * merge elements and supply empty instances through getNewBucketData. copy and addAllValuesInverse
 * both push entries through add, so the subclass merge rule decides the outcome. getSortValue
 * walks the buckets in order, keeping a running linecount total that is used to rank labels.
 * getClosestBucket finds the nearest bucket at or before a given one.
 */
package com.atlassian.fisheye.bucket;

import com.atlassian.fisheye.hg.HgSubBranch;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.evbevex.fisheye.util.Pair;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.ints.IntBidirectionalIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongSortedSet;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public abstract class BucketData<E extends BucketDataElement> implements Comparable<BucketData> {

    String label;
    /**
     * The outer key is the sub-branch id and the inner key is the bucket. Both levels are AVL
     * trees, so iteration runs in ascending key order, which getSortValue, getData() and
     * getPeriodData depend on.
     */
    final Long2ObjectSortedMap<Int2ObjectSortedMap<E>> data;
    private String repository;
    private int changeOffset;

    /**
     * Keyed by sub-branch id. copy hands the same map instance to the new object rather than
     * building a new map.
     */
    Long2ObjectMap<SubBranchInfo> subBranchInfoCollection;

    public BucketData(String label) {
        data = new Long2ObjectAVLTreeMap<Int2ObjectSortedMap<E>>();
        subBranchInfoCollection = new Long2ObjectOpenHashMap<SubBranchInfo>();
        this.label = label;
    }

    public int size() {return data.size();}

    /**
     * Looking up an unknown sub-branch inserts an empty inner map for it. After that, size()
     * counts the sub-branch and hasSubBranch reports it, even though the result here is null.
     */
    E getBucketData(long subBranch, int bucket) {
        Int2ObjectSortedMap<E> subBranchData = data.get(subBranch);
        if (subBranchData == null) {
            subBranchData = new Int2ObjectAVLTreeMap<E>();
            data.put(subBranch, subBranchData);
        }
        return subBranchData.get(bucket);
    }

    public String toString() {
        return data.toString().replaceAll("=>","=");
    }

    protected abstract void add(long subBranch, int bucket, E element);

    /**
     * Takes the minimum of each sub-branch's first key. With no sub-branches the result is
     * Integer.MAX_VALUE.
     */
    public int getFirstBucket() {
        int minValue = Integer.MAX_VALUE;
        for (Int2ObjectSortedMap<E> e : data.values()) {
            minValue = Math.min(e.firstIntKey(), minValue);
        }
        return minValue;
    }

    /**
     * Takes the maximum of each sub-branch's last key. With no sub-branches the result is
     * Integer.MIN_VALUE.
     */
    public int getLastBucket() {
        int maxValue = Integer.MIN_VALUE;
        for (Int2ObjectSortedMap<E> e : data.values()) {
            maxValue = Math.max(e.lastIntKey(), maxValue);
        }
        return maxValue;
    }

    /**
     * Adds each sub-branch's net change (lastValue) and its absolute-area sum into one SortValue
     * under this label.
     */
    public SortValue getSortValue() {
        int total = 0;
        int sum = 0;
        for (long subBranch : data.keySet()) {
            SortValue value = getSortValue(subBranch);
            total += value.lastValue;
            sum += value.sum;
        }
        return new SortValue(label, total, sum);
    }

    /**
     * Buckets are visited in ascending order. For changes +10, -4, -8 the running total goes 10,
     * 6, -2, so the result has total -2 and sum 10+6+2=18. The result is null when the sub-branch
     * has no buckets.
     */
    public SortValue getSortValue(long subBranch) {
        int total = 0;
        int sum = 0;
        boolean hasData = false;
        for (Int2ObjectMap.Entry<E> element : data.get(subBranch).int2ObjectEntrySet()) {
            total += element.getValue().getLinecountChange();
            hasData = true;
            // Adds the absolute running total, not the bucket's own change, so sum measures how
            // large the cumulative line stayed over time.
            sum += Math.abs(total);
        }
        if (!hasData) return null;
        return new SortValue(label, total, sum);
    }

    /**
     * Rebuilds through the subclass factory and add, so every element goes through the subclass
     * merge rule. The sub-branch info map is shared with the original.
     */
    public BucketData<E> copy() {
        BucketData<E> copy = getNewBucketData(label);
        for (Long2ObjectMap.Entry<Int2ObjectSortedMap<E>> subBranch : data.long2ObjectEntrySet()) {
            for (Int2ObjectMap.Entry<E> element : subBranch.getValue().int2ObjectEntrySet()) {
                copy.add(subBranch.getLongKey(), element.getIntKey(), element.getValue());
            }
        }
        copy.subBranchInfoCollection = subBranchInfoCollection;
        return copy;
    }

    protected abstract BucketData<E> getNewBucketData(String label);

    /**
     * Reads only the lowest sub-branch id, so at least one sub-branch must exist. Each bucket key
     * becomes a DAY period in the given time zone.
     */
    public List<Pair<Period, E>> getPeriodData(TimeZone timeZone) throws BucketGraph.InvalidBucketException {
        ArrayList<Pair<Period, E>> periods = new ArrayList<Pair<Period, E>>(data.size());
        for (Int2ObjectMap.Entry<E> element : getFirstSubBranchData().int2ObjectEntrySet()) {
            periods.add(Pair.newInstance(new Period(PeriodUnit.DAY, element.getIntKey(), timeZone), element.getValue()));
        }
        return periods;
    }

    /**
     * Orders by label alone, so two instances with the same label compare equal whatever their
     * data.
     */
    public int compareTo(BucketData bucketData) {
        return label.compareTo(bucketData.label);
    }

    public String getLabel() {return label;}

    public void setLabel(String label) {this.label = label;}

    public ObjectSortedSet<Long2ObjectMap.Entry<Int2ObjectSortedMap<E>>> entrySet() {
        return data.long2ObjectEntrySet();
    }

    public ObjectSortedSet<Int2ObjectMap.Entry<E>> entrySet(long subBranch) {
        return data.get(subBranch).int2ObjectEntrySet();
    }

    public Int2ObjectSortedMap<E> getData(long subBranch) {
        return data.get(subBranch);
    }

    /**
     * Returns a new empty map when there are no sub-branches. Otherwise it returns the inner map
     * of the lowest sub-branch id.
     */
    public Int2ObjectSortedMap<E> getData() {
        if (data.isEmpty()) return new Int2ObjectAVLTreeMap<E>();
        return getData(data.firstLongKey());
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getRepository() {
        return repository;
    }

    /**
     * Calls add on every element with the negation of its current linecount change and 0 as the
     * second argument. This cancels the linecount wherever add accumulates.
     */
    public void zeroLinecount() {
        for (Int2ObjectSortedMap<E> e1 : data.values()) {
            for (E e2 : e1.values()) {
                e2.add(-e2.getLinecountChange(), 0);
            }
        }
    }

    private Int2ObjectSortedMap<E> getFirstSubBranchData() {
        return data.get(data.firstLongKey());
    }

    public LongSortedSet getSubBranches() {
        return data.keySet();
    }

    public boolean hasSubBranch(long subBranchId) {
        return data.containsKey(subBranchId);
    }

    /**
     * Tries an exact match first. It returns null if the bucket lies before the first key and the
     * last entry if it lies after the last key; otherwise it scans down. For keys {3,7,12}, bucket
     * 9 gives (7, element), bucket 2 gives null and bucket 15 gives (12, element).
     */
    public Pair<Integer, E> getClosestBucket(long parentSubBranchId, int bucket) {
        Int2ObjectSortedMap<E> subBranchData = data.get(parentSubBranchId);
        if (subBranchData == null) return null;
        if (subBranchData.containsKey(bucket)) return Pair.newInstance(bucket, subBranchData.get(bucket));
        if (subBranchData.firstIntKey() > bucket) return null;
        if (subBranchData.lastIntKey() < bucket) return Pair.newInstance(subBranchData.lastIntKey(), subBranchData.get(subBranchData.lastIntKey()));
        // Starting the iterator at Integer.MAX_VALUE places it after every key, so previousInt
        // walks from the largest key downward.
        IntBidirectionalIterator i = subBranchData.keySet().iterator(Integer.MAX_VALUE);
        while (i.hasPrevious()) {
            int testBucket = i.previousInt();
            if (testBucket <= bucket) return Pair.newInstance(testBucket, subBranchData.get(testBucket));
        }
        return null;
    }

    public void setChangeOffset(int changeOffset) {
        this.changeOffset = changeOffset;
    }

    public int getChangeOffset() {
        return changeOffset;
    }

    public void addSubBranchInfo(long subBranchId, HgSubBranch subBranch, HgChangeSet csBranchStart, HgChangeSet csBranchParent, HgChangeSet csMergeEnd, HgChangeSet csLastOnBranch) {
        subBranchInfoCollection.put(subBranchId, new SubBranchInfo(subBranchId, subBranch, csBranchStart, csBranchParent, csMergeEnd, csLastOnBranch));
    }

    public Long2ObjectMap<SubBranchInfo> getSubBranchInfoCollection() {
        return subBranchInfoCollection;
    }

    public void setSubBranchInfoCollection(Long2ObjectMap<SubBranchInfo> subBranchInfoCollection) {
        this.subBranchInfoCollection = subBranchInfoCollection;
    }

    /**
     * Checks the outer key first, so unlike getBucketData it never inserts an empty inner map.
     */
    public boolean hasBucketData(long subBranchId, int lastSubBranchBucket) {
        return data.containsKey(subBranchId) && data.get(subBranchId).containsKey(lastSubBranchBucket);
    }

    public abstract void addAllValues(BucketData<E> other);

    /**
     * Pushes this object's entries into oldData through oldData.add, so the target's merge rule
     * applies. This object is left unchanged.
     */
    protected void addAllValuesInverse(BucketData<E> oldData) {
        for (Long2ObjectMap.Entry<Int2ObjectSortedMap<E>> subBranchData : data.long2ObjectEntrySet()) {
            for (Int2ObjectMap.Entry<E> element : subBranchData.getValue().int2ObjectEntrySet()) {
                oldData.add(subBranchData.getLongKey(), element.getIntKey(), element.getValue());
            }
        }
    }

    /**
     * Holds the changesets that bound one sub-branch. The parent and merge-end getters read their
     * changeset directly, so callers check hasCsBranchParent or hasCsMergeEnd first.
     */
    public static class SubBranchInfo {
        private HgSubBranch subBranch;
        private HgChangeSet csMergeEnd;
        private HgChangeSet csBranchParent;
        private long subBranchId;
        private HgChangeSet csBranchStart;
        private HgChangeSet csLastOnBranch;

        public SubBranchInfo(long subBranchId, HgSubBranch subBranch, HgChangeSet csBranchStart, HgChangeSet csBranchParent, HgChangeSet csMergeEnd, HgChangeSet csLastOnBranch) {
            this.subBranchId = subBranchId;
            this.subBranch = subBranch;
            this.csBranchStart = csBranchStart;
            this.csBranchParent = csBranchParent;
            this.csMergeEnd = csMergeEnd;
            this.csLastOnBranch = csLastOnBranch;
        }

        public long getCsBranchStartDate() {
            return csBranchStart.getAdjustedDate();
        }

        public String getCsBranchParentSubBranch() {
            return csBranchParent.getSubBranch();
        }

        public boolean hasCsBranchParent() {
            return csBranchParent != null;
        }

        public long getSubBranchId() {
            return subBranchId;
        }

        public long getCsBranchParentDate() {
            return csBranchParent.getAdjustedDate();
        }

        public long getCsBranchParentSubBranchId() {
            return csBranchParent.getSubBranchId();
        }

        public boolean hasCsMergeEnd() {
            return csMergeEnd != null;
        }

        public long getCsLastOnBranchDate() {
            return csLastOnBranch.getAdjustedDate();
        }

        public long getCsMergeEndDate() {
            return csMergeEnd.getAdjustedDate();
        }

        public long getCsMergeEndSubBranchId() {
            return csMergeEnd.getSubBranchId();
        }

    }
}
