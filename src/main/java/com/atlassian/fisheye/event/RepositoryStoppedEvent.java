package com.atlassian.fisheye.event;

/**
 * A repository has stopped.
 */
public interface RepositoryStoppedEvent extends RepositoryEvent {
}
