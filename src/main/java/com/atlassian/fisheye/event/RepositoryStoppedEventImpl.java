/*
 * Repository event with no fields of its own; only the repository name is carried.
 */
package com.atlassian.fisheye.event;

public class RepositoryStoppedEventImpl extends RepositoryEventImpl implements RepositoryStoppedEvent {
    public RepositoryStoppedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
