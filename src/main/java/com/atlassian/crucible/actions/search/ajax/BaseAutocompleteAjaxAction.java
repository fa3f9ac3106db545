package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.BaseAction;

/**
 * Base of the autocompletes that cannot fail: they answer no matches rather than an error.
 */
public abstract class BaseAutocompleteAjaxAction extends BaseAction implements AjaxAutocompleter {
    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }
}
