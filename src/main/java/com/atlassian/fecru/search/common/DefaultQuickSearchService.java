/*
 * Sends a quick search to one searcher per requested type and collects the results in the order of
 * the types. The searchers arrive as a list at construction and are indexed by the type each
 * reports. search looks each type up and puts in an empty result with a total of 0 when no
 * searcher is registered or the searcher returns null, so the output has one entry per requested
 * type.
 */
package com.atlassian.fecru.search.common;

import com.atlassian.fecru.search.common.api.QuickSearchService;
import com.atlassian.fecru.search.common.api.QuickSearcher;
import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchResults;
import com.atlassian.fecru.search.common.api.SearchScope;
import com.atlassian.fecru.search.common.api.SearchType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands each search type to the quick searcher registered for it. A type with no searcher gives
 * no hits.
 */
@Component
public class DefaultQuickSearchService implements QuickSearchService {
    /**
     * An EnumMap keyed by SearchType, so it holds at most one searcher per type.
     */
    private final Map<SearchType, QuickSearcher<?>> searchers = new EnumMap<SearchType, QuickSearcher<?>>(SearchType.class);

    @Autowired
    public DefaultQuickSearchService(List<QuickSearcher<?>> searchers) {
        for (QuickSearcher<?> searcher : searchers) {
            // If two searchers report the same type, the later one in the list replaces the
            // earlier one.
            this.searchers.put(searcher.getType(), searcher);
        }
    }

    public Iterable<SearchResults<? extends SearchResult>> search(String query, SearchScope scope, Iterable<SearchType> types) {
        List<SearchResults<? extends SearchResult>> results = new ArrayList<SearchResults<? extends SearchResult>>();
        for (SearchType type : types) {
            QuickSearcher<?> searcher = searchers.get(type);
            SearchResults<? extends SearchResult> result = searcher == null ? null : searcher.search(query, scope);
            // The placeholder keeps results aligned with types: for types [A, B] with no searcher
            // for B, the second entry is an empty SearchResults of type B.
            results.add(result != null ? result : new SearchResults<SearchResult>(0, type));
        }
        return results;
    }
}
