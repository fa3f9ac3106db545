/*
 * Describes one SCM plugin for the admin list: its name, configuration page URL and the
 * repositories it provides, passed as one GWT RPC value. Each field is stored as given.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * An SCM plugin, the URL of its configuration page, and its repositories.
 */
public class ScmPlugin implements com.google.gwt.user.client.rpc.IsSerializable {
    private String name;
    private String configureUrl;
    private List<ScmPluginRepositorySummary> repositories;

    protected ScmPlugin() {
    }

    public ScmPlugin(String name, String configureUrl, List<ScmPluginRepositorySummary> repositories) {
        this.name = name;
        this.configureUrl = configureUrl;
        // The list is kept by reference; a null or empty list passes through unchanged.
        this.repositories = repositories;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the URL exactly as supplied; no encoding or checking happens here.
     */
    public String getConfigureUrl() {
        return configureUrl;
    }

    public List<ScmPluginRepositorySummary> getRepositories() {
        return repositories;
    }
}
