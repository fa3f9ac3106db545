/*
 * Query-tree node for a removed-line condition: it keeps the text, passes itself to the visitor's
 * removed-line method, and prints as "removedLine matches" followed by the text written through
 * quoteString.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions whose diff removes a line matching the text.
 */
public class RemovedLineClause extends Clause {
    private final String match;

    public RemovedLineClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitRemovedLineClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("removedLine matches ");
        quoteString(match, buf);
    }
}
