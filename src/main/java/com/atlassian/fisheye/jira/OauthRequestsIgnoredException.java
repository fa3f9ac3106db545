package com.atlassian.fisheye.jira;

import java.net.URI;

/**
 * The user chose to ignore the linked JIRA server's requests for authorisation, so an issue was
 * not looked up there.
 */
public class OauthRequestsIgnoredException extends Exception {
    public OauthRequestsIgnoredException(String issueKey, String applicationName, URI displayUrl) {
        super("Issue " + issueKey + " was not looked up in " + applicationName + " (" + displayUrl
                + "): its requests for authorisation are ignored");
    }
}
