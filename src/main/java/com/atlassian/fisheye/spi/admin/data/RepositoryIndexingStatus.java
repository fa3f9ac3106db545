package com.atlassian.fisheye.spi.admin.data;

import java.util.Date;

/**
 * Which kinds of indexing of a repository are in progress, a message on what it is doing, and
 * when it last finished a scan (null when it never has).
 */
public class RepositoryIndexingStatus {
    private final boolean fullIndexingInProgress;
    private final boolean incrementalIndexingInProgress;
    private final boolean linesOfContentIndexingInProgress;
    private final String message;
    private final Date lastScanTime;

    public RepositoryIndexingStatus(boolean fullIndexingInProgress, boolean incrementalIndexingInProgress,
                                    boolean linesOfContentIndexingInProgress, String message, Date lastScanTime) {
        this.fullIndexingInProgress = fullIndexingInProgress;
        this.incrementalIndexingInProgress = incrementalIndexingInProgress;
        this.linesOfContentIndexingInProgress = linesOfContentIndexingInProgress;
        this.message = message;
        this.lastScanTime = lastScanTime;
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

    public Date getLastScanTime() {
        return lastScanTime;
    }
}
