package com.atlassian.fecru.search.common.api;

/**
 * Runs a quick search of several types.
 */
public interface QuickSearchService {
    /**
     * @return the results of each type, in the order of the types
     */
    Iterable<SearchResults<? extends SearchResult>> search(String query, SearchScope scope, Iterable<SearchType> types);
}
