/*
 * Axis bean adding a project key to the inherited id and name; getProjectsNoSchemes returns arrays
 * of it.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * A project of the remote tracker.
 */
public class RemoteProject extends AbstractNamedRemoteEntity implements java.io.Serializable {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
