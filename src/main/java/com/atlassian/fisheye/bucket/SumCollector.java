package com.atlassian.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import java.util.TimeZone;

/**
 * Sums the line-count changes of a directory's subtree, taking a directory's subtotal cache where
 * it has one and walking down to the files elsewhere.
 */
class SumCollector {
    private BucketDataCollectionDiffs sum;

    /**
     * @param dir the directory of the query's path
     */
    BucketDataCollectionDiffs getBuckets(Dir dir, ParameterSetQuery params) throws DbException {
        addRecursion(dir, params, params.getPath().numComponents());
        return sum != null ? sum : new BucketDataCollectionDiffs(PeriodUnit.DAY, TimeZone.getDefault());
    }

    void add(BucketDataCollectionDiffs buckets) {
        if (sum == null) {
            sum = buckets;
        } else {
            sum.add(buckets);
        }
    }

    void addRecursion(Dir dir, ParameterSetQuery params, int depth) throws DbException {
        dir.getBuckets(params, depth, this);
    }

    /** Sums a subdirectory's subtree under the subdirectory's name. */
    void addRecursion(Dir dir, ParameterSetQuery params, int depth, String subdirName) throws DbException {
        dir.getBuckets(params, depth, this, subdirName);
    }
}
