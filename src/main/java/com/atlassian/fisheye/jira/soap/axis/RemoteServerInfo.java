/*
 * Axis bean that getServerInfo fills. Version and build number both stay strings exactly as the
 * remote side sends them, with no parsing or comparison here.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * Version details of the remote tracker.
 */
public class RemoteServerInfo implements java.io.Serializable {
    private String version;
    private String buildNumber;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }
}
