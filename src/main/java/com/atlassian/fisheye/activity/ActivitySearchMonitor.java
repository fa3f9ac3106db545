package com.atlassian.fisheye.activity;

/**
 * Limits the time an activity search may take. Providers stop asking for more once the time is
 * exceeded and mark the search as truncated, so that the page can say results are missing.
 */
public class ActivitySearchMonitor {
    private final long deadline;
    private volatile boolean searchTruncated;

    /** A monitor without a time limit. */
    public ActivitySearchMonitor() {
        this.deadline = Long.MAX_VALUE;
    }

    /**
     * @param timeoutMillis how long from now the search may run
     */
    public ActivitySearchMonitor(long timeoutMillis) {
        long now = System.currentTimeMillis();
        this.deadline = timeoutMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeoutMillis;
    }

    public boolean isTimeExceeded() {
        return System.currentTimeMillis() > deadline;
    }

    public boolean isSearchTruncated() {
        return searchTruncated;
    }

    public void setSearchTruncated(boolean searchTruncated) {
        this.searchTruncated = searchTruncated;
    }
}
