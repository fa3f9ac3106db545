/*
 * The constructor is private, so create is the only way to build one, and every instance has a
 * non-negative start and limit.
 */
package com.atlassian.fecru.page;

/**
 * Asks for at most limit values, starting at index start.
 */
public class PageRequest {
    private final int start;
    private final int limit;

    private PageRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public static PageRequest create(int start, int limit) {
        // Zero is allowed for both, so create(0, 0) asks for an empty page from the beginning.
        if (start < 0 || limit < 0) {
            throw new IllegalArgumentException("start and limit must not be negative");
        }
        return new PageRequest(start, limit);
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
