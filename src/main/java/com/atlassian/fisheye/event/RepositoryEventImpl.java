/*
 * Keeps the repository name, set once in the constructor, for every repository event class that
 * extends it.
 */
package com.atlassian.fisheye.event;

/**
 * Base of the repository events.
 */
public class RepositoryEventImpl implements RepositoryEvent {
    private final String repositoryName;

    public RepositoryEventImpl(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public String toString() {
        // Takes the runtime class's simple name, so a subclass without its own toString prints
        // e.g. "RepositoryStoppedEventImpl[repo]".
        return getClass().getSimpleName() + "[" + repositoryName + "]";
    }
}
