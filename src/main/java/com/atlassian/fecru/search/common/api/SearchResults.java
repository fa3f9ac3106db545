package com.atlassian.fecru.search.common.api;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One page of hits of one search type, with the number of hits of the whole search. A count-only
 * search gives the total and no hits.
 */
public class SearchResults<T extends SearchResult> implements Iterable<T> {
    private final int totalCount;
    private final List<T> results;
    private final SearchType searchType;

    public SearchResults(int totalCount, List<T> results, SearchType searchType) {
        this.totalCount = totalCount;
        this.results = results;
        this.searchType = searchType;
    }

    public SearchResults(int totalCount, SearchType searchType) {
        this(totalCount, Collections.<T>emptyList(), searchType);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<T> getResults() {
        return results;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public boolean isEmpty() {
        return results.isEmpty();
    }

    public Iterator<T> iterator() {
        return results.iterator();
    }
}
