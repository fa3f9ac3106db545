/*
 * Holds one changeset id as text; accept hands the clause to the visitor's changeset-id method,
 * and toString writes csid = with the id quoted and escaped as a string literal.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Revisions of one changeset.
 */
public class CsidExactMatchClause extends Clause {
    private final String match;

    public CsidExactMatchClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitCsidExactMatchClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("csid = ");
        quoteString(match, buf);
    }
}
