/*
 * Bundles what the admin UI needs for one repository into a single RPC object: its details, its
 * own options, the default options, an operational summary and the web items to show. Fields are
 * set only by the constructor, and none is checked, so any may be null.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import com.atlassian.fecru.gwt.webitems.client.WebItem;
import java.util.List;

/**
 * Everything the admin UI shows for one repository.
 */
public class FullRepositoryInfo implements com.google.gwt.user.client.rpc.IsSerializable {
    private RepositoryDetails details;
    private PerRepositoryOptions options;
    /**
     * The defaults are a RepositoryOptions, while the repository's own options are a
     * PerRepositoryOptions. Both travel in the same object.
     */
    private RepositoryOptions defaults;
    private RepositoryOperationalSummary operationalSummary;
    private List<WebItem> webItems;

    protected FullRepositoryInfo() {
    }

    public FullRepositoryInfo(RepositoryDetails details, PerRepositoryOptions options, RepositoryOptions defaults, RepositoryOperationalSummary operationalSummary, List<WebItem> webItems) {
        this.details = details;
        this.options = options;
        this.defaults = defaults;
        this.operationalSummary = operationalSummary;
        this.webItems = webItems;
    }

    public RepositoryDetails getDetails() {
        return details;
    }

    public PerRepositoryOptions getOptions() {
        return options;
    }

    public RepositoryOptions getDefaults() {
        return defaults;
    }

    public RepositoryOperationalSummary getOperationalSummary() {
        return operationalSummary;
    }

    public List<WebItem> getWebItems() {
        return webItems;
    }
}
