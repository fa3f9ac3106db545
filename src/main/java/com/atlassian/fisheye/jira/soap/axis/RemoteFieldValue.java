package com.atlassian.fisheye.jira.soap.axis;

/**
 * A field id with the values to send for it, as a remote workflow action takes them.
 */
public class RemoteFieldValue implements java.io.Serializable {
    private String id;
    private String[] values;

    public RemoteFieldValue() {
    }

    public RemoteFieldValue(String id, String[] values) {
        this.id = id;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
