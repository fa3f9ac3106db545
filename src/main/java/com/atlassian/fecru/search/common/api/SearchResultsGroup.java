package com.atlassian.fecru.search.common.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The results of the search types of one group (source or reviews), as shown in one section of
 * the quick-search page, with the repository or project the group was limited to.
 */
public class SearchResultsGroup {
    private final SearchGroup group;
    private final List<SearchResults<?>> results = new ArrayList<SearchResults<?>>();
    private final String scope;

    /**
     * @param results results by type; only the types of this group are kept
     */
    public SearchResultsGroup(SearchGroup group, Map<SearchType, SearchResults<?>> results, String scope) {
        this.group = group;
        this.scope = scope;
        for (Map.Entry<SearchType, SearchResults<?>> e : results.entrySet()) {
            if (e.getKey().getGroup() == group) {
                this.results.add(e.getValue());
            }
        }
    }

    public SearchGroup getGroup() {
        return group;
    }

    public List<SearchResults<?>> getResults() {
        return results;
    }

    public String getScope() {
        return scope;
    }
}
