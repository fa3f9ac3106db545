package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.diff.Hunk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a revision changed in one file, as read from the SCM's diff: lines added and removed, the
 * hunks, whether it is binary, and the temporary files the diff text was written to.
 */
public abstract class CommonChangeInfo {

    private final List<Hunk> hunks = new ArrayList<Hunk>();
    private int numAdded;
    private int numRemoved;
    private boolean binary;
    private final DiffFileTracker diffFiles = new DiffFileTracker();

    public List<Hunk> getHunks() {
        return hunks;
    }

    public void addHunk(Hunk hunk) {
        hunks.add(hunk);
    }

    public int getNumAdded() {
        return numAdded;
    }

    public void incAdded(int lines) {
        numAdded += lines;
    }

    public int getNumRemoved() {
        return numRemoved;
    }

    public void incRemoved(int lines) {
        numRemoved += lines;
    }

    public boolean isBinary() {
        return binary;
    }

    public void setBinary(boolean binary) {
        this.binary = binary;
    }

    public File getTmpDiffAddedFile() {
        return diffFiles.getTmpDiffAddedFile();
    }

    public void setTmpDiffAddedFile(File file) {
        diffFiles.setTmpDiffAddedFile(file);
    }

    public File getTmpDiffRemovedFile() {
        return diffFiles.getTmpDiffRemovedFile();
    }

    public void setTmpDiffRemovedFile(File file) {
        diffFiles.setTmpDiffRemovedFile(file);
    }

    /**
     * @return a description of the change for logs
     */
    public String toStringChild() {
        return "+" + numAdded + " -" + numRemoved + " " + hunks;
    }
}
