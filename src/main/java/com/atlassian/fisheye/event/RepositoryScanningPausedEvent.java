package com.atlassian.fisheye.event;

/**
 * Scanning of a repository was paused.
 */
public interface RepositoryScanningPausedEvent extends RepositoryEvent {
}
