package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraServer;
import com.evbevex.fisheye.logging.Logs;

/**
 * The handler an issue lookup uses when its caller gives none: the failures of the JIRA servers
 * asked are logged and the lookup goes on with the other servers.
 */
public class LoggingRemoteExceptionHandler implements RemoteExceptionHandler {
    public void acceptException(JiraServer jiraServer, Exception e) {
        Logs.APP_LOG.warn("Error contacting JIRA server " + jiraServer.getDisplayUrl() + ": " + e.getMessage(), e);
    }

    public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
        Logs.APP_LOG.info("JIRA server " + jiraServer.getDisplayUrl() + " requires credentials: " + cre.getMessage());
    }
}
