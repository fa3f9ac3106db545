package com.atlassian.fecru.search.common.api;

/**
 * A searcher behind one tab of the quick search.
 */
public interface QuickSearcher<T extends SearchResult> extends Searcher<T> {
}
