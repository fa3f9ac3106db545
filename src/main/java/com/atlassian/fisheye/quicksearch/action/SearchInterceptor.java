package com.atlassian.fisheye.quicksearch.action;

import com.atlassian.fecru.search.common.api.SearchScope;

/**
 * Looks at a quick-search query before it is run and may send the user straight to a page
 * instead (e.g. a changeset whose id was typed).
 */
public interface SearchInterceptor {
    /**
     * @return the path to redirect to, or null to run the search
     */
    String getRedirectPath(String query, SearchScope scope);
}
