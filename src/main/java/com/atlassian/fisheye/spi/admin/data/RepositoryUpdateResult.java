package com.atlassian.fisheye.spi.admin.data;

/**
 * What a change of repository configuration needs: a restart of the repository, a reindex.
 */
public class RepositoryUpdateResult {
    private final boolean restartRequired;
    private final boolean reindexRequired;

    public RepositoryUpdateResult(boolean restartRequired, boolean reindexRequired) {
        this.restartRequired = restartRequired;
        this.reindexRequired = reindexRequired;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public boolean isReindexRequired() {
        return reindexRequired;
    }
}
