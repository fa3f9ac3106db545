/*
 * Holds one user found by the user search: id, username, display name and email, all fixed at
 * construction. getType always reports SearchType.USERS.
 */
package com.atlassian.fecru.search.quicknav;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

/**
 * A user found by the user search.
 */
public class UserSearchResult implements SearchResult {
    /**
     * Boxed, so it can hold null; getId returns it as stored.
     */
    private final Integer id;
    private final String username;
    private final String displayName;
    private final String email;

    public UserSearchResult(Integer id, String username, String displayName, String email) {
        this.id = id;
        this.username = username;
        this.displayName = displayName;
        this.email = email;
    }

    public SearchType getType() {
        return SearchType.USERS;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
