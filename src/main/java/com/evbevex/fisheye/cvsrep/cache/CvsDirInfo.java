package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;

/**
 * What the cache remembers of a folder of a CVS repository to tell whether it changed since the
 * last scan: how many RCS files it held and the newest modification time among them.
 */
public class CvsDirInfo {

    private final Path path;
    private int fileCount = 0;
    private long youngestTimestamp = -1;

    public CvsDirInfo(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * -1 when the folder had no files.
     */
    public long getYoungestTimestamp() {
        return youngestTimestamp;
    }

    public void setYoungestTimestamp(long youngestTimestamp) {
        this.youngestTimestamp = youngestTimestamp;
    }
}
