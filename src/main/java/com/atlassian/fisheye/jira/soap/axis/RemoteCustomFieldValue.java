/*
 * Axis bean, with the implicit no-argument constructor plus getters and setters, that pairs a
 * custom field id with its values. It is nested in RemoteIssue.customFieldValues, and its values
 * travel as ArrayOf_xsd_string.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * The values of one custom field of a remote issue.
 */
public class RemoteCustomFieldValue implements java.io.Serializable {
    private String customfieldId;
    private String[] values;

    public String getCustomfieldId() {
        return customfieldId;
    }

    public void setCustomfieldId(String customfieldId) {
        this.customfieldId = customfieldId;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
