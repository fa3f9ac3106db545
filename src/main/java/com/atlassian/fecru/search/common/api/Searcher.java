package com.atlassian.fecru.search.common.api;

/**
 * Searches one kind of thing for text typed by the user.
 */
public interface Searcher<T extends SearchResult> {
    SearchType getType();

    SearchResults<T> search(String query, SearchScope scope);
}
