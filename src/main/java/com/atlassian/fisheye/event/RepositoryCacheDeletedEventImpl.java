/*
 * Repository event with no fields of its own; the repository name alone tells whose cache was
 * deleted.
 */
package com.atlassian.fisheye.event;

public class RepositoryCacheDeletedEventImpl extends RepositoryEventImpl implements RepositoryCacheDeletedEvent {
    public RepositoryCacheDeletedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
