package com.atlassian.fisheye.spi.admin.services;

/**
 * Filters for a repository search: type name, enabled and started; a null field matches every
 * repository.
 */
public class RepositorySearchCriteria {
    public final String type;
    public final Boolean enabled;
    public final Boolean started;

    public RepositorySearchCriteria(String type, Boolean enabled, Boolean started) {
        this.type = type;
        this.enabled = enabled;
        this.started = started;
    }
}
