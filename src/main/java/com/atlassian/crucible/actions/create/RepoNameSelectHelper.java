package com.atlassian.crucible.actions.create;

/**
 * The repository choice of the review forms offers "-no repository-" as an entry of its own; the
 * review itself stores no repository (null) for it.
 */
public final class RepoNameSelectHelper {
    public static final String NO_REPOSITORY = "-no repository-";

    private RepoNameSelectHelper() {
    }

    public static String convertSentinelToNull(String repoName) {
        return NO_REPOSITORY.equals(repoName) ? null : repoName;
    }

    public static String convertNullToSentinel(String repoName) {
        return repoName == null ? NO_REPOSITORY : repoName;
    }
}
