/*
 * Checks that PeriodUnit maps instants to integer buckets and back in the Sydney zone. A day
 * bucket runs from local midnight to one millisecond before the next midnight, and a week runs
 * Monday through Sunday. A May date falls in the quarter from 1 April to just before 1 July.
 */
package com.atlassian.fisheye.bucket;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Line-count data is bucketed by day in the repository's time zone and charted by week, month,
 * quarter or year (job: line-count bucket graphs).
 */
public class PeriodUnitTest {
    /**
     * The zone is far from UTC, so buckets built on UTC days would split a local date: 1:00 on 12
     * March in Sydney is 11 March in UTC, while 23:00 is 12 March.
     */
    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    /**
     * The month is Calendar's zero-based constant; clear() zeroes the seconds and milliseconds, so
     * each result is an exact local hour start.
     */
    private static long time(int year, int month, int day, int hour) {
        Calendar cal = new GregorianCalendar(SYDNEY);
        cal.clear();
        cal.set(year, month, day, hour, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void aDayBucketIsTheLocalDay() {
        int early = PeriodUnit.DAY.dateToBucket(time(2008, Calendar.MARCH, 12, 1), SYDNEY);
        int late = PeriodUnit.DAY.dateToBucket(time(2008, Calendar.MARCH, 12, 23), SYDNEY);
        assertEquals(early, late);
        assertEquals(time(2008, Calendar.MARCH, 12, 0), PeriodUnit.DAY.bucketToStartDate(early, SYDNEY));
        // The end date is inclusive: the last millisecond before the next local midnight.
        assertEquals(time(2008, Calendar.MARCH, 13, 0) - 1, PeriodUnit.DAY.bucketToEndDate(early, SYDNEY));
    }

    @Test
    public void weeksStartOnMonday() {
        // 2008-03-10 was a Monday
        int monday = PeriodUnit.WEEK.dateToBucket(time(2008, Calendar.MARCH, 10, 0), SYDNEY);
        // Sunday 16 March at 23:00 still falls in Monday 10 March's bucket; Monday 17 March at
        // 00:00 starts the next one.
        assertEquals(monday, PeriodUnit.WEEK.dateToBucket(time(2008, Calendar.MARCH, 16, 23), SYDNEY));
        assertEquals(monday + 1, PeriodUnit.WEEK.dateToBucket(time(2008, Calendar.MARCH, 17, 0), SYDNEY));
        assertEquals(time(2008, Calendar.MARCH, 10, 0), PeriodUnit.WEEK.bucketToStartDate(monday, SYDNEY));
    }

    @Test
    public void quartersFollowTheCalendar() {
        // May lies in the second quarter, so the bucket starts on 1 April and ends one millisecond
        // before 1 July.
        int q = PeriodUnit.QUARTER.dateToBucket(time(2008, Calendar.MAY, 20, 12), SYDNEY);
        assertEquals(time(2008, Calendar.APRIL, 1, 0), PeriodUnit.QUARTER.bucketToStartDate(q, SYDNEY));
        assertEquals(time(2008, Calendar.JULY, 1, 0) - 1, PeriodUnit.QUARTER.bucketToEndDate(q, SYDNEY));
    }
}
