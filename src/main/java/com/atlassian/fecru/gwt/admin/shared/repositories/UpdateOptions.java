package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * How a repository finds new changesets.
 */
public abstract class UpdateOptions implements java.io.Serializable {
    protected UpdateOptions() {
    }
}
