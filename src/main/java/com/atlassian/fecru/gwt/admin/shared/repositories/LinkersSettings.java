/*
 * Holds the simple and advanced linker lists side by side for one GWT RPC transfer. The class does
 * no merging or checking, so either list may be null or empty, exactly as the caller supplied it.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * The simple and advanced linkers of a repository or of the defaults.
 */
public class LinkersSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<SimpleLinker> simpleLinkers;
    private List<AdvancedLinker> advancedLinkers;

    /**
     * GWT RPC rebuilds the object through this constructor and then sets both fields.
     */
    protected LinkersSettings() {
    }

    public LinkersSettings(List<SimpleLinker> simpleLinkers, List<AdvancedLinker> advancedLinkers) {
        // Both lists are stored by reference, not copied.
        this.simpleLinkers = simpleLinkers;
        this.advancedLinkers = advancedLinkers;
    }

    public List<SimpleLinker> getSimpleLinkers() {
        return simpleLinkers;
    }

    public List<AdvancedLinker> getAdvancedLinkers() {
        return advancedLinkers;
    }
}
