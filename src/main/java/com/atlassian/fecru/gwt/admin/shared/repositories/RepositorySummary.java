/*
 * Holds one repository row for the admin list: its details, a location description, the
 * operational summary and its web items. The summary and web items can be replaced after
 * construction through setters. The resolvedDetails flag starts false and changes only through
 * setResolvedDetails. Nothing in the class links that flag to the other setters, so callers set it
 * themselves once the details are filled in.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import com.atlassian.fecru.gwt.webitems.client.WebItem;
import java.util.List;

/**
 * A repository in the admin list. The operational details and web items are filled in later
 * (resolvedDetails) for the repositories the list shows.
 */
public class RepositorySummary implements com.google.gwt.user.client.rpc.IsSerializable {
    private RepositoryDetails details;
    private String locationDescription;
    private RepositoryOperationalSummary operationalSummary;
    private List<WebItem> webItems;
    /**
     * False after either constructor, and stays false until setResolvedDetails(true) is called.
     */
    private boolean resolvedDetails;

    protected RepositorySummary() {
    }

    public RepositorySummary(RepositoryDetails details, String locationDescription, RepositoryOperationalSummary operationalSummary, List<WebItem> webItems) {
        this.details = details;
        this.locationDescription = locationDescription;
        this.operationalSummary = operationalSummary;
        this.webItems = webItems;
    }

    public RepositoryDetails getDetails() {
        return details;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public RepositoryOperationalSummary getOperationalSummary() {
        return operationalSummary;
    }

    public void setOperationalSummary(RepositoryOperationalSummary operationalSummary) {
        this.operationalSummary = operationalSummary;
    }

    public List<WebItem> getWebItems() {
        return webItems;
    }

    public void setWebItems(List<WebItem> webItems) {
        this.webItems = webItems;
    }

    public boolean isResolvedDetails() {
        return resolvedDetails;
    }

    public void setResolvedDetails(boolean resolvedDetails) {
        this.resolvedDetails = resolvedDetails;
    }

    public String getName() {
        // Reads through to the details, so it throws NullPointerException if the summary was built
        // with null details.
        return details.getName();
    }
}
