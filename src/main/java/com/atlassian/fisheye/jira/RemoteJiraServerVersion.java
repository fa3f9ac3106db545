/*
 * Keeps the version and build number strings exactly as the server reported them; nothing here
 * parses or compares them.
 */
package com.atlassian.fisheye.jira;

/**
 * The version and build number a JIRA server reports.
 */
public class RemoteJiraServerVersion {
    private final String version;
    private final String buildNumber;

    public RemoteJiraServerVersion(String version, String buildNumber) {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }
}
