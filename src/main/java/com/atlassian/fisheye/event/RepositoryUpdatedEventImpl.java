/*
 * Repository event with no fields of its own; only the repository name is carried.
 */
package com.atlassian.fisheye.event;

public class RepositoryUpdatedEventImpl extends RepositoryEventImpl implements RepositoryUpdatedEvent {
    public RepositoryUpdatedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
