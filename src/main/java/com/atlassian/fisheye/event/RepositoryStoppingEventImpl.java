/*
 * Repository event with no fields of its own; only the repository name is carried.
 */
package com.atlassian.fisheye.event;

public class RepositoryStoppingEventImpl extends RepositoryEventImpl implements RepositoryStoppingEvent {
    public RepositoryStoppingEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
