package com.atlassian.fecru.search.common.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The sections of a quick-search page, in the order they were added.
 */
public class SearchResultsGroups {
    private final List<SearchResultsGroup> groups = new ArrayList<SearchResultsGroup>();

    public void addGroup(SearchResultsGroup group) {
        groups.add(group);
    }

    public List<SearchResultsGroup> getGroups() {
        return groups;
    }

    /** @return the results of all sections by search type */
    public Map<SearchType, SearchResults<?>> getResults() {
        Map<SearchType, SearchResults<?>> results = new EnumMap<SearchType, SearchResults<?>>(SearchType.class);
        for (SearchResultsGroup group : groups) {
            for (SearchResults<?> r : group.getResults()) {
                results.put(r.getSearchType(), r);
            }
        }
        return results;
    }
}
