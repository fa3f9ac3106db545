/*
 * Bundles the repository list with the SCM plugins, each carrying its own repository list, into
 * one GWT RPC value for the admin list. Both lists are stored by reference.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * The repositories list of the admin UI, with the SCM plugins.
 */
public class RepositoriesSummary implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<RepositorySummary> repositories;
    private List<ScmPlugin> scmPlugins;

    protected RepositoriesSummary() {
    }

    /**
     * Stores both lists exactly as given, with no copy and no null check.
     */
    public RepositoriesSummary(List<RepositorySummary> repositories, List<ScmPlugin> scmPlugins) {
        this.repositories = repositories;
        this.scmPlugins = scmPlugins;
    }

    public List<RepositorySummary> getRepositories() {
        return repositories;
    }

    public List<ScmPlugin> getScmPlugins() {
        return scmPlugins;
    }
}
