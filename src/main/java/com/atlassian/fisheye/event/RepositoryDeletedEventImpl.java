/*
 * Repository event with no fields of its own; only the repository name is carried.
 */
package com.atlassian.fisheye.event;

public class RepositoryDeletedEventImpl extends RepositoryEventImpl implements RepositoryDeletedEvent {
    public RepositoryDeletedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
