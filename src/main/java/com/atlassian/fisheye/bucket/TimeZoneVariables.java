package com.atlassian.fisheye.bucket;

import java.util.Date;

/**
 * Time values as the indexes and buckets store them: whole hours since the epoch (UTC), so that
 * they fit an int and range queries work at hour granularity.
 */
public class TimeZoneVariables {
    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;

    /** @return the whole hours since the epoch, rounded down */
    public static int reduceMillisToHours(long millis) {
        return (int) Math.floor((double) millis / MILLIS_PER_HOUR);
    }

    /** @return the start of the hour */
    public static Date hoursToDate(int hours) {
        return new Date(hours * MILLIS_PER_HOUR);
    }
}
