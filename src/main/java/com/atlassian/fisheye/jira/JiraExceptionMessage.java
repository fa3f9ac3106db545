/*
 * Holds a failure from a tracker server unchanged, together with the message shown to the user and
 * the server it came from. getOriginalException returns the exception exactly as passed in.
 */
package com.atlassian.fisheye.jira;

/**
 * A failure of a JIRA server, as shown to the user.
 */
public class JiraExceptionMessage {
    private final Exception exception;
    private final String message;
    private final JiraServer jiraServer;

    public JiraExceptionMessage(Exception exception, String message, JiraServer jiraServer) {
        this.exception = exception;
        this.message = message;
        this.jiraServer = jiraServer;
    }

    public Exception getOriginalException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public JiraServer getJiraServer() {
        return jiraServer;
    }
}
