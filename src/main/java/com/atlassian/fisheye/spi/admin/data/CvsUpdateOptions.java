package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * A CVS repository is polled, and scanned in full at an interval; a history file (with a
 * prefix stripped from its paths) tells what changed between full scans.
 */
public class CvsUpdateOptions extends UpdateOptions {
    /** The options of a CVS repository with no updater settings. */
    public static final CvsUpdateOptions DEFAULT = new CvsUpdateOptions("1 minute", null, null, null);

    private final String pollInterval;
    private final String fullScanInterval;
    private final String historyFile;
    private final String stripPrefix;

    public CvsUpdateOptions(String pollInterval, String fullScanInterval, String historyFile, String stripPrefix) {
        this.pollInterval = pollInterval;
        this.fullScanInterval = fullScanInterval;
        this.historyFile = historyFile;
        this.stripPrefix = stripPrefix;
    }

    public String getPollInterval() {
        return pollInterval;
    }

    public String getFullScanInterval() {
        return fullScanInterval;
    }

    public String getHistoryFile() {
        return historyFile;
    }

    public String getStripPrefix() {
        return stripPrefix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CvsUpdateOptions && Arrays.equals(values(), ((CvsUpdateOptions) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {pollInterval, fullScanInterval, historyFile, stripPrefix};
    }
}
