package com.atlassian.fecru.search.common.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * The "last modified" filter of the quick search: how far back hits may date.
 */
public enum QuickSearchTimeBucket {
    ANY_DATE("Any date", 0),
    LAST_DAY("Last day", 1),
    LAST_WEEK("Last week", 7),
    LAST_MONTH("Last month", 31),
    LAST_YEAR("Last year", 365);

    /** constant names to their labels, in order, for the filter's choices */
    public static final Map<String, String> MAP;
    static {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (QuickSearchTimeBucket bucket : values()) {
            builder.put(bucket.name(), bucket.label);
        }
        MAP = builder.build();
    }

    private final String label;
    private final int days;

    QuickSearchTimeBucket(String label, int days) {
        this.label = label;
        this.days = days;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return the earliest time in the bucket, counted back from now; the epoch for ANY_DATE
     */
    public DateTime getStartTime() {
        return days == 0 ? new DateTime(0L) : new DateTime().minusDays(days);
    }
}
