/*
 * Repository event that also carries the id of the new changeset, and prints both in toString.
 */
package com.atlassian.fisheye.event;

public class CommitEventImpl extends RepositoryEventImpl implements CommitEvent {
    private final String changeSetId;

    public CommitEventImpl(String repositoryName, String changeSetId) {
        super(repositoryName);
        this.changeSetId = changeSetId;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass prints e.g.
        // "DvcsCommitEventImpl[repo:id]".
        return getClass().getSimpleName() + "[" + getRepositoryName() + ":" + changeSetId + "]";
    }
}
