package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * Update options of a CVS repository: polling, and the history file with its full scan interval.
 */
public class CvsUpdateOptions extends PolledUpdateOptions {
    private String historyFile;
    private String fullScanInterval;
    private String stripPrefix;

    protected CvsUpdateOptions() {
    }

    public String getHistoryFile() {
        return historyFile;
    }

    public String getFullScanInterval() {
        return fullScanInterval;
    }

    public String getStripPrefix() {
        return stripPrefix;
    }

    public CvsUpdateOptions(String historyFile, String fullScanInterval, String stripPrefix, String pollInterval) {
        super(pollInterval);
        this.historyFile = historyFile;
        this.fullScanInterval = fullScanInterval;
        this.stripPrefix = stripPrefix;
    }
}
