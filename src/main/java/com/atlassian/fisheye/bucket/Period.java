package com.atlassian.fisheye.bucket;

import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;

/**
 * One time bucket of line-count data: a bucket number with its unit and time zone. Without a unit
 * the bucket is a day. Periods are ordered by their start (the charts keep them in sorted maps).
 */
public class Period implements Comparable<Period> {
    private final PeriodUnit unit;
    private final TimeZone timeZone;
    private int bucket;

    /**
     * @throws BucketGraph.InvalidBucketException for a bucket before the epoch
     */
    public Period(PeriodUnit unit, int bucket, TimeZone timeZone) throws BucketGraph.InvalidBucketException {
        if (bucket < 0) {
            throw new BucketGraph.InvalidBucketException("invalid " + unit + " bucket " + bucket);
        }
        this.unit = unit;
        this.bucket = bucket;
        this.timeZone = timeZone;
    }

    public Period(PeriodUnit unit, Date date, TimeZone timeZone) {
        this.unit = unit;
        this.bucket = unit.dateToBucket(date.getTime(), timeZone);
        this.timeZone = timeZone;
    }

    public Period(int dayBucket, TimeZone timeZone) throws BucketGraph.InvalidBucketException {
        this(PeriodUnit.DAY, dayBucket, timeZone);
    }

    public Period(Date date, TimeZone timeZone) {
        this(PeriodUnit.DAY, date, timeZone);
    }

    public int getBucket() {
        return bucket;
    }

    public PeriodUnit getUnit() {
        return unit;
    }

    /** Moves this period by a number of buckets, e.g. 1 to the next, -1 to the previous one. */
    public void setToNextBucket(int buckets) {
        bucket += buckets;
    }

    public long getStartTime() {
        return unit.bucketToStartDate(bucket, timeZone);
    }

    public long getEndTime() {
        return unit.bucketToEndDate(bucket, timeZone);
    }

    public Date getStartDate() {
        return new Date(getStartTime());
    }

    public Date getEndDate() {
        return new Date(getEndTime());
    }

    /** @return the period as a chart time period */
    public TimePeriod getTimePeriod() {
        return new SimpleTimePeriod(getStartTime(), getEndTime());
    }

    public int compareTo(Period other) {
        long start = getStartTime();
        long otherStart = other.getStartTime();
        return start < otherStart ? -1 : start == otherStart ? 0 : 1;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Period)) return false;
        Period that = (Period) o;
        return bucket == that.bucket && unit == that.unit && timeZone.equals(that.timeZone);
    }

    public int hashCode() {
        return bucket * 31 + unit.hashCode();
    }

    public String toString() {
        return unit + ":" + bucket;
    }
}
