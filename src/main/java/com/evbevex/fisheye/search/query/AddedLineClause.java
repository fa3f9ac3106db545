/*
 * Keeps the text to look for in added lines, passes itself to visitAddedLineClause, and prints as
 * "addedLine matches" followed by the quoted text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions whose diff adds a line matching the text.
 */
public class AddedLineClause extends Clause {
    private final String match;

    public AddedLineClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitAddedLineClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("addedLine matches ");
        quoteString(match, buf);
    }
}
