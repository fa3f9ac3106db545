package com.atlassian.fisheye.jira.soap.axis;

/**
 * A remote SOAP entity with an id and a name.
 */
public abstract class AbstractNamedRemoteEntity extends AbstractRemoteEntity implements java.io.Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
