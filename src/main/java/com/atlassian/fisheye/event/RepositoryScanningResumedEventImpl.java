/*
 * Repository event with no fields of its own; the repository name tells which scanning was
 * resumed.
 */
package com.atlassian.fisheye.event;

public class RepositoryScanningResumedEventImpl extends RepositoryEventImpl implements RepositoryScanningResumedEvent {
    public RepositoryScanningResumedEventImpl(String repositoryName) {
        super(repositoryName);
    }
}
