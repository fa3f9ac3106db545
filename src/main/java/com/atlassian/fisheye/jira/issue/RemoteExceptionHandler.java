package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraServer;

/**
 * Receives the failures of the JIRA servers an issue lookup asked.
 */
public interface RemoteExceptionHandler {
    void acceptException(JiraServer jiraServer, Exception e);

    void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre);
}
