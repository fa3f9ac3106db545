package com.atlassian.fisheye.event;

/**
 * A repository was removed from the configuration.
 */
public interface RepositoryDeletedEvent extends RepositoryEvent {
}
