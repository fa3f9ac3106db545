package com.atlassian.fisheye.event;

/**
 * A repository is starting; initial start is true when it was never started before in this
 * server run.
 */
public interface RepositoryStartingEvent extends RepositoryEvent {
    boolean isInitialStart();
}
