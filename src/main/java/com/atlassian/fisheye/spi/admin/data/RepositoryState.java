package com.atlassian.fisheye.spi.admin.data;

/**
 * The run state of an enabled repository.
 */
public enum RepositoryState {
    STARTING, RUNNING, STOPPING, STOPPED
}
