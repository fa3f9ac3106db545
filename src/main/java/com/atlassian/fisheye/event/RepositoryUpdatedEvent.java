package com.atlassian.fisheye.event;

/**
 * A scan of a repository found new changesets.
 */
public interface RepositoryUpdatedEvent extends RepositoryEvent {
}
