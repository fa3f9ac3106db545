package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The state of a repository as the admin UI shows it.
 */
public enum RepositoryState {
    STARTING, RUNNING, STOPPING, STOPPED, DISABLED
}
