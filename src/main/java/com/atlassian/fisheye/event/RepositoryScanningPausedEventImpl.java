/*
 * Repository event with no fields of its own; the repository name tells which scanning was paused.
 */
package com.atlassian.fisheye.event;

public class RepositoryScanningPausedEventImpl extends RepositoryEventImpl implements RepositoryScanningPausedEvent {
    public RepositoryScanningPausedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
