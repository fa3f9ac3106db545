/*
 * Names and describes one repository that an SCM plugin provides. Unlike RepositorySummary, it has
 * no kind, details or operational state.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A repository provided by an SCM plugin.
 */
public class ScmPluginRepositorySummary implements com.google.gwt.user.client.rpc.IsSerializable {
    private String name;
    private String description;

    /**
     * Exists only so GWT RPC can rebuild the object.
     */
    protected ScmPluginRepositorySummary() {
    }

    public ScmPluginRepositorySummary(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
