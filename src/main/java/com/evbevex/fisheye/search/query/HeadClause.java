/*
 * Holds an optional branch name and passes itself to the visitor's head method. Null means head on
 * any branch, so toString writes just is head, while a branch adds on and the quoted name, e.g. is
 * head on "trunk".
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Head revisions, on one branch or (branch null) on any branch.
 */
public class HeadClause extends Clause {
    private final String branch;

    public HeadClause(String branch) {
        this.branch = branch;
    }

    public String getBranch() {
        return branch;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitHeadClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("is head");
        if (branch != null) {
            buf.append(" on ");
            quoteString(branch, buf);
        }
    }
}
