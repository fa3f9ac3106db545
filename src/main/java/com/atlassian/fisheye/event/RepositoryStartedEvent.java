package com.atlassian.fisheye.event;

/**
 * A repository has started; initial start is true when it was never started before in this
 * server run.
 */
public interface RepositoryStartedEvent extends RepositoryEvent {
    boolean isInitialStart();
}
