package com.atlassian.fisheye.event;

/**
 * The cache of a repository was deleted; it will be scanned again.
 */
public interface RepositoryCacheDeletedEvent extends RepositoryEvent {
}
