package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;

import java.io.IOException;

/**
 * A Jira instance reached through an application link.
 */
public interface JiraServer {

    /**
     * Get the URL representing the Issue linked to the JiraServer, whose
     * display will represent the Issue on this JiraServer.
     *
     * @param issueKey a String that represents the *key* of the Issue based
     * on this JiraServer. E.g.: "JIRA-11124"
     * @return a URL in the form of a String
     */
    String getUrlForIssue(String issueKey);

    /**
     * Callers append "/browse/" plus a key directly, so a trailing slash here would give a doubled
     * slash.
     */
    String getDisplayUrl();

    /**
     * JiraIssueAjaxAction treats a null configuration as subtasks not being configured.
     */
    SubtaskConfiguration getSubtaskConfiguration();

    void setSubtaskConfiguration(SubtaskConfiguration subtaskConfiguration);

    boolean isActivityItemProvider();

    void setActivityItemProvider(boolean activityItemProvider);

    boolean isAllowUnassigned();

    void setAllowedUnassigned(boolean allowedUnassigned);

    public interface SubtaskConfiguration {
        Long getSubtaskId();

        Long getSubtaskResolutionActionId();

        Long getSubtaskResolutionId();
    }

    public boolean isSharedUserBase();

    ApplicationLink getApplicationLink();

    /**
     * Get JiraIssue for a given key
     * @param key issue key (e.g. TEST-123)
     * @return JiraIssue or null if there's no such issue in the server
     * @throws CredentialsRequiredException if this method called over
     * OAuth-protected JIRA and the current user has to authenticate again
     * @throws NotPermittedException if not enough permissions
     * @throws RemoteJiraException if there was a problem on the JIRA (or REST) side
     * @throws java.io.IOException if there is a network related problem
     */
    JiraIssue getIssue(String key) throws IOException, CredentialsRequiredException, NotPermittedException, RemoteJiraException;

    /**
     * Get required JiraIssue for a given key
     * @param key issue key (e.g. TEST-123)
     * @return JiraIssue
     * @throws CredentialsRequiredException if this method called over
     * OAuth-protected JIRA and the current user has to authenticate again
     * @throws NotPermittedException if not enough permissions
     * @throws RemoteJiraException if there was a problem on the JIRA (or REST) side or if there's no such issue
     * @throws java.io.IOException if there is a network related problem
     */
    JiraIssue getRequiredIssue(String key) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    Iterable<JiraField> getFieldsOfType(JiraField.Type type) throws IOException, CredentialsRequiredException, NotPermittedException, RemoteJiraException;

    /**
     * Signs in and reads the tracker's projects: any failure of the remote call reaches the caller.
     */
    void testConnection() throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException;

    /**
     * Unlike the other remote calls, this declares no credentials or permission failure.
     */
    RemoteJiraServerVersion getVersion() throws IOException, RemoteJiraException;

    /**
     * JiraIssueUtil puts this inside HTML markup and also into the plain-text credentials message.
     */
    String getEscapedName();
}
