package com.atlassian.fisheye.jira.soap.axis;

/**
 * Base of the remote tracker's SOAP entities that have an id.
 */
public abstract class AbstractRemoteEntity implements java.io.Serializable {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
