package com.atlassian.fisheye.jira;

/**
 * A JIRA server refused or failed a request.
 */
public class RemoteJiraException extends Exception {
    public RemoteJiraException(String message) {
        super(message);
    }

    public RemoteJiraException(String message, Throwable cause) {
        super(message, cause);
    }
}
