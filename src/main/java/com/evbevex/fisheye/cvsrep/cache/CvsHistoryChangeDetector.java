package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decides, each time the scanner is pinged, what of a CVS repository to scan. With a history file
 * (CVSROOT/history), only the folders named by the commit records (A, M and R lines) written since
 * the last ping are scanned; the whole repository is scanned on the first ping, when a full scan
 * is requested, when the history file shrank or cannot be read, and once every full scan period
 * (0 meaning never). Without a history file every ping scans the whole repository.
 */
public class CvsHistoryChangeDetector {

    private static final String COMMIT_RECORD_TYPES = "AMR";

    private final CvsScanner scanner;
    private final File historyFile;
    private final long fullScanPeriod;
    private final String historyStripPrefix;
    private RevisionCache.CacheListener cacheListener;

    private volatile boolean fullScanRequested = true;
    private long lastFullScan;
    private long historyOffset;

    public CvsHistoryChangeDetector(CvsScanner scanner, File historyFile, long fullScanPeriod, String historyStripPrefix) {
        this.scanner = scanner;
        this.historyFile = historyFile;
        this.fullScanPeriod = fullScanPeriod;
        this.historyStripPrefix = historyStripPrefix;
    }

    /**
     * Told after each ping that found changes.
     */
    public void setCacheListener(RevisionCache.CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    public void requestFullscan() {
        fullScanRequested = true;
    }

    public void ping() throws DbException {
        long start = System.currentTimeMillis();
        scanner.resetFoundChanges();

        Set<Path> changedDirs = null;
        if (!fullScanDue(start)) {
            try {
                changedDirs = readHistory();
            } catch (IOException e) {
                Logs.APP_LOG.warn("could not read CVS history file " + historyFile + ", scanning the whole repository: " + e.getMessage());
            }
        }

        if (changedDirs == null) {
            fullScanRequested = false;
            // commits written during the full scan are read from the history on the next ping
            long historyLength = historyFile != null ? historyFile.length() : 0;
            scanner.fullSlurp(start);
            if (!scanner.getStatus().isStopRequested()) {
                lastFullScan = start;
                historyOffset = historyLength;
            } else {
                fullScanRequested = true;
            }
        } else if (!changedDirs.isEmpty()) {
            try {
                for (Path dir : changedDirs) {
                    scanner.scanDir(dir);
                }
                scanner.setLicensePolicyReached(false, null);
            } catch (LicensePolicyException e) {
                scanner.setLicensePolicyReached(true, e);
            }
            scanner.scanForChangesets(start);
        }

        if (scanner.foundChanges() && cacheListener != null) {
            cacheListener.cacheUpdated();
        }
    }

    private boolean fullScanDue(long now) {
        return fullScanRequested || historyFile == null || !historyFile.isFile()
                || (fullScanPeriod > 0 && now - lastFullScan >= fullScanPeriod);
    }

    /**
     * The folders of the commit records after the part of the history already read; null when the
     * file shrank, which calls for a full scan. A line not yet ended is left for the next ping.
     */
    private Set<Path> readHistory() throws IOException {
        Set<Path> dirs = new LinkedHashSet<Path>();
        RandomAccessFile in = new RandomAccessFile(historyFile, "r");
        try {
            long length = in.length();
            if (length < historyOffset) {
                return null;
            }
            byte[] bytes = new byte[(int) (length - historyOffset)];
            in.seek(historyOffset);
            in.readFully(bytes);
            int lineStart = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == '\n') {
                    Path dir = commitDir(new String(bytes, lineStart, i - lineStart, "ISO-8859-1"));
                    if (dir != null) {
                        dirs.add(dir);
                    }
                    lineStart = i + 1;
                }
            }
            historyOffset += lineStart;
        } finally {
            in.close();
        }
        return dirs;
    }

    /**
     * A record reads TYPE+HEXTIME|user|working folder|repository folder|revision|file. Gives the
     * repository folder of a commit record with the strip prefix taken off, or null for other
     * records and for folders outside the prefix.
     */
    Path commitDir(String line) {
        if (line.length() == 0 || COMMIT_RECORD_TYPES.indexOf(line.charAt(0)) < 0) {
            return null;
        }
        String[] fields = line.split("\\|", -1);
        if (fields.length < 6) {
            return null;
        }
        String dir = fields[3];
        if (historyStripPrefix != null && historyStripPrefix.length() > 0) {
            if (!dir.startsWith(historyStripPrefix)) {
                return null;
            }
            dir = dir.substring(historyStripPrefix.length());
        }
        while (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        return new Path(dir);
    }
}
