/*
 * Holds a user's login name and display name. The RemoteUser constructor takes them from the SOAP
 * user's name and full name.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.fisheye.jira.soap.axis.RemoteUser;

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

    public JiraUser(RemoteUser remoteUser) {
        this(remoteUser.getName(), remoteUser.getFullname());
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }
}
