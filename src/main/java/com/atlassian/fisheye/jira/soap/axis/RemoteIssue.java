/*
 * Plain Axis bean that JiraSoapServiceClient deserializes from getIssue and progressWorkflowAction
 * responses by matching element names to its property names, so getter and setter names must stay
 * aligned with the remote schema. It relies on the implicit no-argument constructor and carries no
 * logic. Every field, the arrays included, stays null until set, so callers must handle null for
 * data the response left out.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * An issue of the remote tracker as its SOAP service returns it.
 */
public class RemoteIssue extends AbstractRemoteEntity implements java.io.Serializable {
    /**
     * The issue key, kept in its own field apart from the id inherited from AbstractRemoteEntity.
     */
    private String key;
    /**
     * Type, status, resolution and priority are plain strings rather than the RemoteIssueType,
     * RemoteStatus or RemoteResolution beans, which the service returns from separate operations.
     */
    private String type;
    private String status;
    private String resolution;
    private String priority;
    /**
     * The project as a string rather than a RemoteProject bean.
     */
    private String project;
    /**
     * Assignee and reporter are strings; getUser returns the full RemoteUser for one of them.
     */
    private String assignee;
    private String reporter;
    private String summary;
    private String description;
    private String environment;
    /**
     * Dates are Calendar values that Axis deserializes from dateTime elements; each is null if the
     * response left it out.
     */
    private java.util.Calendar created;
    private java.util.Calendar updated;
    private java.util.Calendar duedate;
    /**
     * Typed as RemoteVersion[] and RemoteComponent[], whose array mappings JiraSoapServiceClient
     * registers from BEAN_TYPES.
     */
    private RemoteVersion[] affectsVersions;
    private RemoteVersion[] fixVersions;
    private RemoteComponent[] components;
    /**
     * One entry per custom field, each with its own array of values.
     */
    private RemoteCustomFieldValue[] customFieldValues;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getReporter() {
        return reporter;
    }

    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public java.util.Calendar getCreated() {
        return created;
    }

    public void setCreated(java.util.Calendar created) {
        this.created = created;
    }

    public java.util.Calendar getUpdated() {
        return updated;
    }

    public void setUpdated(java.util.Calendar updated) {
        this.updated = updated;
    }

    public java.util.Calendar getDuedate() {
        return duedate;
    }

    public void setDuedate(java.util.Calendar duedate) {
        this.duedate = duedate;
    }

    public RemoteVersion[] getAffectsVersions() {
        return affectsVersions;
    }

    public void setAffectsVersions(RemoteVersion[] affectsVersions) {
        this.affectsVersions = affectsVersions;
    }

    public RemoteVersion[] getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(RemoteVersion[] fixVersions) {
        this.fixVersions = fixVersions;
    }

    public RemoteComponent[] getComponents() {
        return components;
    }

    public void setComponents(RemoteComponent[] components) {
        this.components = components;
    }

    public RemoteCustomFieldValue[] getCustomFieldValues() {
        return customFieldValues;
    }

    public void setCustomFieldValues(RemoteCustomFieldValue[] customFieldValues) {
        this.customFieldValues = customFieldValues;
    }
}
