package com.atlassian.fisheye.bucket;

import java.util.Comparator;

/**
 * The values a series of bucket data is ranked by: its last (running total) line count and the
 * sum of the absolute totals over its buckets.
 */
class SortValue {
    final String key;
    final int lastValue;
    final int sum;

    SortValue(String key, int lastValue, int sum) {
        this.key = key;
        this.lastValue = lastValue;
        this.sum = sum;
    }

    /** Largest sum first. */
    static Comparator<SortValue> getSumComparator() {
        return new Comparator<SortValue>() {
            public int compare(SortValue a, SortValue b) {
                return b.sum < a.sum ? -1 : b.sum == a.sum ? a.key.compareTo(b.key) : 1;
            }
        };
    }

    /** Largest last value first. */
    static Comparator<SortValue> getLastValueComparator() {
        return new Comparator<SortValue>() {
            public int compare(SortValue a, SortValue b) {
                return b.lastValue < a.lastValue ? -1 : b.lastValue == a.lastValue ? a.key.compareTo(b.key) : 1;
            }
        };
    }
}
