package com.atlassian.fisheye.event;

/**
 * A new changeset in a git or Mercurial repository; the same changeset id may also be in other
 * repositories (clones and forks).
 */
public class DvcsCommitEventImpl extends CommitEventImpl {
    private final boolean existsInMultipleRepositories;

    public DvcsCommitEventImpl(String repositoryName, String changeSetId, boolean existsInMultipleRepositories) {
        super(repositoryName, changeSetId);
        this.existsInMultipleRepositories = existsInMultipleRepositories;
    }

    public boolean isExistsInMultipleRepositories() {
        return existsInMultipleRepositories;
    }
}
