/*
 * Repository event for a starting repository, adding a flag that is fixed at construction and
 * returned unchanged by isInitialStart.
 */
package com.atlassian.fisheye.event;

public class RepositoryStartingEventImpl extends RepositoryEventImpl implements RepositoryStartingEvent {
    private final boolean initialStart;

    public RepositoryStartingEventImpl(String repositoryName, boolean initialStart) {
        super(repositoryName);
        this.initialStart = initialStart;
    }

    public boolean isInitialStart() {
        return initialStart;
    }
}
