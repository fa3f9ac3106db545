package com.atlassian.crucible.actions;

import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fisheye.jira.JiraExceptionMessage;

import java.util.List;

/**
 * An AJAX response of an action that called a linked application: besides the result it lists the
 * links that need the user's credentials and the errors the remote side returned.
 */
public interface RemoteRequestAjaxResponse extends AjaxResponse {
    List<CredentialsRequiredMessage> getCredentialsRequired();

    List<JiraExceptionMessage> getJiraExceptions();
}
