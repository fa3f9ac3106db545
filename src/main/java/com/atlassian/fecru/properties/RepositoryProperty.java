package com.atlassian.fecru.properties;

/**
 * A named value kept for one repository.
 */
public class RepositoryProperty extends BaseRepositoryProperty {
    public RepositoryProperty() {
    }

    public RepositoryProperty(String repository, String name, String value) {
        super(repository, name, value);
    }
}
