package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * How a repository finds new changesets.
 */
public abstract class UpdateOptions implements com.google.gwt.user.client.rpc.IsSerializable {
    protected UpdateOptions() {
    }
}
