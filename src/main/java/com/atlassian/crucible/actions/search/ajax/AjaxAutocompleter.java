package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.AjaxResponse;

import java.util.Collection;

/**
 * An AJAX autocomplete: given the typed text (q) and a limit, it answers the matches as JSON.
 */
public interface AjaxAutocompleter<T> extends AjaxResponse {
    void setQ(String q);

    void setLimit(int limit);

    Collection<T> getMatches() throws Exception;
}
