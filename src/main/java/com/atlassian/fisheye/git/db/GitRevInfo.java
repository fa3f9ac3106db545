package com.atlassian.fisheye.git.db;

import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;

/**
 * A git file revision: the blob hashes before and after the change and the file mode after it.
 */
public class GitRevInfo extends DvcsRevInfo {

    private String srcHash;
    private String destHash;
    private int destMode;
    private GitChangeSet changeSet;

    public String getSrcHash() {
        return srcHash;
    }

    public void setSrcHash(String srcHash) {
        this.srcHash = srcHash;
    }

    /**
     * The hash of the file's content in this revision.
     */
    public String getDestHash() {
        return destHash;
    }

    public void setDestHash(String destHash) {
        this.destHash = destHash;
    }

    public int getDestMode() {
        return destMode;
    }

    public void setDestMode(int destMode) {
        this.destMode = destMode;
    }

    public GitChangeSet getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(GitChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    @Override
    public String toString() {
        return "{" + getPath() + "@" + getRevision() + ", content " + destHash + "}";
    }
}
