package com.atlassian.crucible.actions.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.actions.RemoteRequestAjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fisheye.jira.JiraExceptionMessage;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the review's AJAX actions that call the linked JIRA server. Links that need the user's
 * credentials and the errors JIRA returned are collected for the JSON answer.
 */
public class JiraBaseAjaxAction extends ReviewBaseAction implements RemoteRequestAjaxResponse {
    protected String errorMsg;
    protected boolean worked = true;
    protected final List<CredentialsRequiredMessage> credentialsRequiredMessages = new ArrayList<CredentialsRequiredMessage>();
    protected final List<JiraExceptionMessage> jiraExceptionMessages = new ArrayList<JiraExceptionMessage>();

    /**
     * @return the issue, or null when it could not be read; the reason is then collected
     */
    protected JiraIssue getIssue(String issueKey) {
        return jiraIssueService.getJiraIssue(issueKey, getQueryContext(), new RemoteExceptionHandler() {
            @Override
            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                credentialsRequiredMessages.add(JiraIssueUtil.buildCredentialsRequired(jiraServer, cre, false));
            }

            @Override
            public void acceptException(JiraServer jiraServer, Exception e) {
                jiraExceptionMessages.add(JiraIssueUtil.buildJiraException(jiraServer, e, false));
            }
        });
    }

    public boolean isWorked() {
        return worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * A non-empty message marks the request as failed.
     */
    protected void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        worked = errorMsg == null || errorMsg.length() == 0;
    }

    public List<CredentialsRequiredMessage> getCredentialsRequired() {
        return credentialsRequiredMessages;
    }

    public List<JiraExceptionMessage> getJiraExceptions() {
        return jiraExceptionMessages;
    }
}
