package com.atlassian.fisheye.jira.setup;

/**
 * Linking with JIRA failed; the message says why.
 */
public class JiraSetupException extends Exception {
    public JiraSetupException(String message) {
        super(message);
    }

    public JiraSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
