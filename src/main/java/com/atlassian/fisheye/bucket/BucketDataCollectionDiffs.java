package com.atlassian.fisheye.bucket;

import java.util.TimeZone;

/**
 * Series of line-count changes by label, as read from the database and summed over directories.
 */
public class BucketDataCollectionDiffs extends BucketDataCollection<BucketDataDiffs, BucketDataElement> {

    public BucketDataCollectionDiffs(PeriodUnit periodUnit, TimeZone timeZone) {
        super(periodUnit, timeZone);
    }

    /** Adds changes to the series of the label, creating it when needed. */
    public void add(String label, int bucket, int linecount, int revcount, long subBranch) {
        BucketDataDiffs series = data.get(label);
        if (series == null) {
            series = new BucketDataDiffs(label);
            data.put(label, series);
        }
        series.add(subBranch, bucket, linecount, revcount);
    }

    protected BucketDataDiffs getNewBucketData(String label) {
        return new BucketDataDiffs(label);
    }

    protected BucketDataCollectionDiffs getNewBucketDataCollection(PeriodUnit periodUnit, TimeZone timeZone) {
        return new BucketDataCollectionDiffs(periodUnit, timeZone);
    }
}
