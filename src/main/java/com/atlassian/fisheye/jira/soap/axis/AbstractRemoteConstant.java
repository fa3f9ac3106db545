package com.atlassian.fisheye.jira.soap.axis;

/**
 * A value of one of the remote tracker's constant fields (issue type, status, resolution).
 */
public abstract class AbstractRemoteConstant extends AbstractNamedRemoteEntity implements java.io.Serializable {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
