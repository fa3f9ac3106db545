package com.atlassian.fisheye.event;

/**
 * Scanning of a repository was resumed.
 */
public interface RepositoryScanningResumedEvent extends RepositoryEvent {
}
