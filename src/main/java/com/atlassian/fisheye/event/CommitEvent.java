package com.atlassian.fisheye.event;

/**
 * A new changeset was found in a repository.
 */
public interface CommitEvent extends RepositoryEvent {
    String getChangeSetId();
}
