package com.atlassian.fisheye.hg.db;

import com.evbevex.fisheye.rep.ChangeSetImpl;

/**
 * A Mercurial changeset as stored in the cache, with its sub-branch and its date adjusted to
 * come after its parents'.
 */
public class HgChangeSet extends ChangeSetImpl<HgRevInfo> {

    private String subBranch;
    private long subBranchId;
    private long adjustedDate;

    public HgChangeSet(String id, HgChangeSetDAO changeSetDAO, HgRevInfoDAO revInfoDAO) {
        super(id, changeSetDAO, revInfoDAO);
    }

    /**
     * The hash of the first commit of the sub-branch this changeset is on.
     */
    public String getSubBranch() {
        return subBranch;
    }

    public long getSubBranchId() {
        return subBranchId;
    }

    public void setSubBranch(String subBranch, long subBranchId) {
        this.subBranch = subBranch;
        this.subBranchId = subBranchId;
    }

    public long getAdjustedDate() {
        return adjustedDate;
    }

    public void setAdjustedDate(long adjustedDate) {
        this.adjustedDate = adjustedDate;
    }
}
