package com.atlassian.fisheye.jira.issue;

import com.atlassian.fisheye.jira.JiraServer;

/**
 * The JIRA servers an issue lookup searches, in order.
 */
public interface QueryContext {
    Iterable<JiraServer> getJiraServers();
}
