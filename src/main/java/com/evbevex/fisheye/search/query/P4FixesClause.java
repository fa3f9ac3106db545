/*
 * Holds a Perforce job id; accept passes the clause to the visitor's fixes method, which may throw
 * IOException, and toString writes p4:jobid = with the id quoted.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Revisions of changesets fixing a Perforce job.
 */
public class P4FixesClause extends Clause {
    private final String match;

    public P4FixesClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitP4FixesClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("p4:jobid = ");
        quoteString(match, buf);
    }
}
