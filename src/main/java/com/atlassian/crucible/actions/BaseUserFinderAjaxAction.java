/*
 * A subclass fixes the user set through the constructor. The framework sets q and limit from
 * request parameters, execute runs the prefix lookup, and the page reads getMatches. The AJAX
 * result always reports success with an empty error message, even when nothing matched.
 */
package com.atlassian.crucible.actions;

import com.atlassian.crucible.actions.search.ajax.AjaxAutocompleter;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.Collection;
import java.util.Collections;

/**
 * Autocomplete of users of one user set, matched on the start of the username, email address or a
 * word of the display name.
 */
public class BaseUserFinderAjaxAction extends BaseAction implements AjaxAutocompleter<User> {
    private final UserDAO.UserSet userSet;
    private String query;
    /**
     * Used when no limit parameter is sent, and passed as is to the lookup.
     */
    private int limit = 10;
    private Collection<User> matches = Collections.emptyList();

    protected BaseUserFinderAjaxAction(UserDAO.UserSet userSet) {
        this.userSet = userSet;
    }

    public void setQ(String q) {
        this.query = q;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() {
        // A null or whitespace-only query skips the lookup, so matches stays the empty list;
        // otherwise the trimmed query is used, e.g. " ann " searches for "ann".
        if (query != null && query.trim().length() > 0) {
            matches = userManager.getUsersWithTextPrefix(query.trim(), userSet, limit);
        }
        return SUCCESS;
    }

    public Collection<User> getMatches() {
        return matches;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }
}
