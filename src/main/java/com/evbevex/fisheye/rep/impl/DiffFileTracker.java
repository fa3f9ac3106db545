package com.evbevex.fisheye.rep.impl;

import java.io.File;

/**
 * Holds the temporary files a scan wrote the added and removed sides of a revision's diff to.
 */
public class DiffFileTracker {

    private File tmpDiffAddedFile;
    private File tmpDiffRemovedFile;

    public File getTmpDiffAddedFile() {
        return tmpDiffAddedFile;
    }

    public void setTmpDiffAddedFile(File tmpDiffAddedFile) {
        this.tmpDiffAddedFile = tmpDiffAddedFile;
    }

    public File getTmpDiffRemovedFile() {
        return tmpDiffRemovedFile;
    }

    public void setTmpDiffRemovedFile(File tmpDiffRemovedFile) {
        this.tmpDiffRemovedFile = tmpDiffRemovedFile;
    }
}
