package com.atlassian.fecru.search.common.api;

/**
 * The groups of search types: source (repositories), reviews, and the quick-navigation box.
 */
public enum SearchGroup {
    SOURCE,
    REVIEWS,
    QUICKNAV
}
