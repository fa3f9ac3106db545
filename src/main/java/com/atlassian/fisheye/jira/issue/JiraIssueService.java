/*
 * Declares lookup of an issue by key, with overloads that optionally take a QueryContext naming
 * the servers to search and a RemoteExceptionHandler that receives each server's failures. The
 * aggregate variant instead declares RemoteJiraException. The cache is cleared either whole or one
 * key at a time, by marking it stale.
 */
package com.atlassian.fisheye.jira.issue;

import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.evbevex.crucible.model.Project;

/**
 * Finds JIRA issues by key in the linked JIRA servers, with a cache.
 */
public interface JiraIssueService {
    JiraIssue getJiraIssue(String issueKey);

    JiraIssue getJiraIssue(String issueKey, QueryContext context);

    JiraIssue getJiraIssue(String issueKey, RemoteExceptionHandler exceptionHandler);

    JiraIssue getJiraIssue(String issueKey, QueryContext context, RemoteExceptionHandler exceptionHandler);

    JiraIssue getJiraIssueAggregateExceptions(String issueKey, QueryContext context) throws RemoteJiraException;

    void flushCache();

    void markAsStale(String issueKey);

    String getJiraIssueUrl(String issueKey, Project project);

    Iterable<Project> findLinkedCrucibleProjects(Iterable<Project> projects, String projectKey);
}
