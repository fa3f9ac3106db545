package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The state of a repository as the admin UI shows it.
 */
public enum RepositoryState implements com.google.gwt.user.client.rpc.IsSerializable {
    STARTING, RUNNING, STOPPING, STOPPED, DISABLED
}
