package com.atlassian.fisheye.hg;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

/**
 * A run of Mercurial commits on one named branch with no fork, keyed by the hash of its first
 * commit. It records where it forked from, its last commit and the merge that ended it.
 */
public class HgSubBranch {

    private final String id;
    private final String parentCommit;
    private String endingMergeCommit;
    private String lastCommitOnBranch;
    private final long parentSubBranchId;
    private final LongList childSubBranchIds;

    /**
     * A new sub-branch of one commit.
     */
    public HgSubBranch(String id, String parentCommit, long parentSubBranchId) {
        this(id, parentCommit, null, id, parentSubBranchId, new LongArrayList());
    }

    public HgSubBranch(String id, String parentCommit, String endingMergeCommit, String lastCommitOnBranch,
                       long parentSubBranchId, LongList childSubBranchIds) {
        this.id = id;
        this.parentCommit = parentCommit;
        this.endingMergeCommit = endingMergeCommit;
        this.lastCommitOnBranch = lastCommitOnBranch;
        this.parentSubBranchId = parentSubBranchId;
        this.childSubBranchIds = childSubBranchIds;
    }

    public String getId() {
        return id;
    }

    /**
     * The commit this sub-branch forked from, null for a root commit.
     */
    public String getParentCommit() {
        return parentCommit;
    }

    public String getEndingMergeCommit() {
        return endingMergeCommit;
    }

    /**
     * The sub-branch ends in a merge into another; its last commit is the merged parent.
     */
    public void setEndingMergeCommit(String endingMergeCommit, String lastCommitOnBranch) {
        this.endingMergeCommit = endingMergeCommit;
        this.lastCommitOnBranch = lastCommitOnBranch;
    }

    public String getLastCommitOnBranch() {
        return lastCommitOnBranch;
    }

    public void setLastCommitOnBranch(String lastCommitOnBranch) {
        this.lastCommitOnBranch = lastCommitOnBranch;
    }

    public long getParentSubBranchId() {
        return parentSubBranchId;
    }

    public LongList getChildSubBranchIds() {
        return childSubBranchIds;
    }

    @Override
    public String toString() {
        return "HgSubBranch{" + id + ", parent " + parentCommit + ", last " + lastCommitOnBranch + ", merged " + endingMergeCommit + "}";
    }
}
