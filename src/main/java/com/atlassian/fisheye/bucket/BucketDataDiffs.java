/*
 * Keeps one labelled series of per-bucket line and revision changes, grouped by sub-branch, where
 * adding to a bucket that already exists sums into it rather than replacing it.
 */
package com.atlassian.fisheye.bucket;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

/**
 * One series of line-count changes per bucket (not totalled), as read from the database.
 */
public class BucketDataDiffs extends BucketData<BucketDataElement> {

    public BucketDataDiffs(String label) {
        super(label);
    }

    /** Adds the changes to the bucket's element, creating it when needed. */
    public void add(long subBranch, int bucket, int linecount, int revcount) {
        // A missing bucket gets a new element, while an existing one accumulates, e.g. 5 lines and
        // 1 revision plus 3 and 2 gives 8 and 3.
        BucketDataElement element = getBucketData(subBranch, bucket);
        if (element == null) {
            data.get(subBranch).put(bucket, new BucketDataElement(linecount, revcount));
        } else {
            element.add(linecount, revcount);
        }
    }

    /**
     * Passes the element's values rather than the element, so the given element is never stored
     * and series never share a mutable element.
     */
    protected void add(long subBranch, int bucket, BucketDataElement element) {
        add(subBranch, bucket, element.getLinecountChange(), element.getRevcount());
    }

    protected BucketData<BucketDataElement> getNewBucketData(String label) {
        return new BucketDataDiffs(label);
    }

    /**
     * Sums every bucket of every sub-branch of other into this series; a null other changes
     * nothing.
     */
    public void addAllValues(BucketData<BucketDataElement> other) {
        if (other == null) {
            return;
        }
        for (Long2ObjectMap.Entry<Int2ObjectSortedMap<BucketDataElement>> subBranch : other.entrySet()) {
            for (Int2ObjectMap.Entry<BucketDataElement> element : subBranch.getValue().int2ObjectEntrySet()) {
                add(subBranch.getLongKey(), element.getIntKey(), element.getValue());
            }
        }
    }
}
