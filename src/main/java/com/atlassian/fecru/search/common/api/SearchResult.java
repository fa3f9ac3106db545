package com.atlassian.fecru.search.common.api;

/**
 * One hit of a quick search.
 */
public interface SearchResult {
    SearchType getType();
}
