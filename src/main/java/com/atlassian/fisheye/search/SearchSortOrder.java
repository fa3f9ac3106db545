package com.atlassian.fisheye.search;

import com.evbevex.fisheye.lucene.LuceneHelper;

import org.apache.lucene.search.Sort;

/**
 * The orders search results and activity can come in. The ordinals are the values of the quick
 * search's sort parameter.
 */
public enum SearchSortOrder {
    /** by relevance; no Lucene sort */
    BY_SCORE(null),
    /** oldest first */
    TOWARDS_FUTURE(LuceneHelper.SORT_TOWARDS_FUTURE),
    /** newest first */
    TOWARDS_PAST(LuceneHelper.SORT_TOWARDS_PAST);

    private final Sort luceneSort;

    SearchSortOrder(Sort luceneSort) {
        this.luceneSort = luceneSort;
    }

    /** @return the sort on the date field, or null for ordering by score */
    public Sort getLuceneSort() {
        return luceneSort;
    }
}
