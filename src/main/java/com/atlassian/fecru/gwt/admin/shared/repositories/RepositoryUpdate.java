/*
 * Reports two independent booleans after a save: reindex and restart. Both, either or neither can
 * be true, and nothing here derives one from the other.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * Whether the changes just saved need the repository reindexed or restarted.
 */
public class RepositoryUpdate implements com.google.gwt.user.client.rpc.IsSerializable {
    private boolean reindexRequired;
    private boolean restartRequired;

    /**
     * GWT RPC needs this constructor; both flags read false until deserialization sets them.
     */
    protected RepositoryUpdate() {
    }

    public RepositoryUpdate(boolean reindexRequired, boolean restartRequired) {
        this.reindexRequired = reindexRequired;
        this.restartRequired = restartRequired;
    }

    public boolean isReindexRequired() {
        return reindexRequired;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }
}
