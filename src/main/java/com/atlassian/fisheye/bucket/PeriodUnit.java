package com.atlassian.fisheye.bucket;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The lengths of the time buckets of line-count data. A bucket is numbered from the epoch in the
 * given time zone: day n is the n-th day since 1970-01-01, weeks start on Monday, and months,
 * quarters and years follow the calendar.
 */
public enum PeriodUnit {
    DAY,
    WEEK,
    MONTH,
    QUARTER,
    YEAR;

    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /** @return the number of the bucket holding the time */
    public int dateToBucket(long millis, TimeZone tz) {
        int day = (int) Math.floor((double) (millis + tz.getOffset(millis)) / MILLIS_PER_DAY);
        switch (this) {
            case DAY:
                return day;
            case WEEK:
                // 1970-01-01 was a Thursday
                return (int) Math.floor((day + 3) / 7.0);
            default:
                Calendar cal = new GregorianCalendar(tz);
                cal.setTimeInMillis(millis);
                int months = (cal.get(Calendar.YEAR) - 1970) * 12 + cal.get(Calendar.MONTH);
                return this == MONTH ? months : (int) Math.floor(months / (this == QUARTER ? 3.0 : 12.0));
        }
    }

    /** @return the first millisecond of the bucket */
    public long bucketToStartDate(int bucket, TimeZone tz) {
        Calendar cal = new GregorianCalendar(tz);
        cal.clear();
        switch (this) {
            case DAY:
                cal.set(1970, Calendar.JANUARY, 1);
                cal.add(Calendar.DAY_OF_MONTH, bucket);
                break;
            case WEEK:
                // the Monday before the epoch starts week 0
                cal.set(1969, Calendar.DECEMBER, 29);
                cal.add(Calendar.DAY_OF_MONTH, bucket * 7);
                break;
            default:
                int months = bucket * (this == MONTH ? 1 : this == QUARTER ? 3 : 12);
                cal.set(1970, Calendar.JANUARY, 1);
                cal.add(Calendar.MONTH, months);
        }
        return cal.getTimeInMillis();
    }

    /** @return the last millisecond of the bucket */
    public long bucketToEndDate(int bucket, TimeZone tz) {
        return bucketToStartDate(bucket + 1, tz) - 1;
    }
}
