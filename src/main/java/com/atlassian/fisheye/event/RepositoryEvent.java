package com.atlassian.fisheye.event;

/**
 * An event about one repository, named by its repository name.
 */
public interface RepositoryEvent {
    String getRepositoryName();
}
