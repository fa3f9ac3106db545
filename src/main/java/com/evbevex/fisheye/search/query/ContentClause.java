/*
 * Holds the text that file content must match; accept passes the clause to the visitor's content
 * method, which may throw IOException, and toString writes content matches with the text quoted.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Revisions whose file content matches the text.
 */
public class ContentClause extends Clause {
    private final String match;

    public ContentClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitContentClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("content matches ");
        quoteString(match, buf);
    }
}
