/*
 * Repository event for a started repository, adding a flag that is fixed at construction and
 * returned unchanged by isInitialStart.
 */
package com.atlassian.fisheye.event;

public class RepositoryStartedEventImpl extends RepositoryEventImpl implements RepositoryStartedEvent {
    private final boolean initialStart;

    public RepositoryStartedEventImpl(String repositoryName, boolean initialStart) {
        super(repositoryName);
        this.initialStart = initialStart;
    }

    public boolean isInitialStart() {
        return initialStart;
    }
}
