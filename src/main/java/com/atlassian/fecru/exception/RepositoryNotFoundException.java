/*
 * Checked exception that carries the missing repository's name, both in its message and through
 * getRepositoryName.
 */
package com.atlassian.fecru.exception;

/**
 * No repository of the given name is configured.
 */
public class RepositoryNotFoundException extends Exception {
    private final String repositoryName;

    public RepositoryNotFoundException(String repositoryName) {
        super("Repository not found: " + repositoryName);
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
