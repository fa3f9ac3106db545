/*
 * Holds a branch name and three flags choosing which revisions on it match, and passes itself
 * whole to the visitor's branch method. toString writes at most one prefix, checking the flags in
 * the order modified, added, deleted.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions on a branch; "modified", "added" or "deleted on branch" narrow it to revisions changed,
 * added or deleted there.
 */
public class OnBranchClause extends Clause {
    private final String branch;
    private final boolean modified;
    private final boolean added;
    private final boolean deleted;

    public OnBranchClause(String branch, boolean modified, boolean added, boolean deleted) {
        this.branch = branch;
        this.modified = modified;
        this.added = added;
        this.deleted = deleted;
    }

    public String getBranch() {
        return branch;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitOnBranchClause(this);
    }

    void toString(StringBuffer buf) {
        // Only the first set flag is written, so a clause with both added and deleted set prints
        // as added on branch and, since equality compares text, equals one with only added set.
        if (modified) {
            buf.append("modified ");
        } else if (added) {
            buf.append("added ");
        } else if (deleted) {
            buf.append("deleted ");
        }
        buf.append("on branch ");
        quoteString(branch, buf);
    }
}
