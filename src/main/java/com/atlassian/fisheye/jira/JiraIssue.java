/*
 * Declares a JIRA issue's details and the remote operations that can be run on it. The getters
 * return values already held for the issue. The remote methods (delete, createSubtask, logWork,
 * transitionIssue, getTransitions) each declare IOException, RemoteJiraException,
 * CredentialsRequiredException and NotPermittedException, so every caller must handle a failed
 * call or a login prompt. getJiraServer links the issue to its server.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Bean to hold basic details of a Jira Issue.
 */
public interface JiraIssue {

    long getId();

    String getKey();

    JiraField getType();

    JiraField getResolution();

    String getSummary();

    JiraField getStatus();

    String getProject();

    long getProjectId();

    JiraUser getAssignee();

    JiraUser getReporter();

    String getDescription();

    Date getUpdated();

    Date getCreated();

    List<JiraVersion> getAffectsVersions();

    List<JiraVersion> getFixVersions();

    String getDisplayUrl();

    /**
     * The issue action reads the subtask configuration through this server to decide whether
     * subtasks are configured.
     */
    JiraServer getJiraServer();

    /**
     * @return true if issue is a subtask
     */
    boolean isSubTask();

    void delete() throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    JiraIssue createSubtask(String summary, String description, String usernameToAssign) throws IOException,
            RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    void logWork(String workLogDetails, Calendar startDate, String timeSpent, boolean delete, String remainingEstimate)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    /**
     * The field data is a multimap, so one field name can carry several values in a single
     * transition.
     */
    void transitionIssue(int transitionId, ListMultimap<String, String> fieldData) throws IOException,
            RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    Iterable<JiraTransition> getTransitions() throws IOException, RemoteJiraException,
            CredentialsRequiredException, NotPermittedException;

    /**
     * Indicates whether Work Logs can be logged or updated on this Issue.
     * @return true if logging work is possible
     */
    boolean canLogWork();
}
