/*
 * Pairs a branch name with whether a scan added, modified or removed it; both fields are final,
 * and toString gives e.g. "main ADDED".
 */
package com.evbevex.fisheye.rep;

/**
 * A branch that a scan added, modified or removed.
 */
public class BranchChange {
    /**
     * The three kinds of change a scan can report for a branch.
     */
    public enum ChangeType {
        ADDED, MODIFIED, REMOVED
    }

    private final String branch;
    private final ChangeType changeType;

    public BranchChange(String branch, ChangeType changeType) {
        this.branch = branch;
        this.changeType = changeType;
    }

    public String getBranch() {
        return branch;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String toString() {
        return branch + " " + changeType;
    }
}
