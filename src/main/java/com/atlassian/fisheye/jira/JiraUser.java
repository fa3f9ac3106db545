package com.atlassian.fisheye.jira;

/**
 * A JIRA user.
 */
public class JiraUser {
    private final String username;
    private final String displayName;

    public JiraUser(String username, String displayName) {
        this.username = username;
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }
}
