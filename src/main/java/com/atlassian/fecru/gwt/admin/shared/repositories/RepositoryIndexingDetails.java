/*
 * Reports three independent flags for full, incremental and lines-of-content indexing, plus a
 * free-text message. Nothing here prevents more than one flag being true at once, so each must be
 * read on its own.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * Which kinds of indexing a repository is doing, with the indexer's message.
 */
public class RepositoryIndexingDetails implements com.google.gwt.user.client.rpc.IsSerializable {
    private boolean fullIndexingInProgress;
    private boolean incrementalIndexingInProgress;
    private boolean linesOfContentIndexingInProgress;
    private String message;

    /**
     * For GWT RPC only; all flags read false and the message is null until deserialization fills
     * them.
     */
    protected RepositoryIndexingDetails() {
    }

    /**
     * The three flags are positional booleans of one type, so the order must stay full,
     * incremental, then lines of content; a swap compiles silently.
     */
    public RepositoryIndexingDetails(boolean fullIndexingInProgress, boolean incrementalIndexingInProgress, boolean linesOfContentIndexingInProgress, String message) {
        this.fullIndexingInProgress = fullIndexingInProgress;
        this.incrementalIndexingInProgress = incrementalIndexingInProgress;
        this.linesOfContentIndexingInProgress = linesOfContentIndexingInProgress;
        this.message = message;
    }

    public boolean isFullIndexingInProgress() {
        return fullIndexingInProgress;
    }

    public boolean isIncrementalIndexingInProgress() {
        return incrementalIndexingInProgress;
    }

    public boolean isLinesOfContentIndexingInProgress() {
        return linesOfContentIndexingInProgress;
    }

    public String getMessage() {
        return message;
    }
}
