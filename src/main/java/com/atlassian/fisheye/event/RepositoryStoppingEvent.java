package com.atlassian.fisheye.event;

/**
 * A repository is stopping.
 */
public interface RepositoryStoppingEvent extends RepositoryEvent {
}
