/*
 * Carries the text a revision's comment must equal exactly, hands itself to the visitor's
 * exact-match method, and writes itself as comment = followed by the quoted, escaped text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions whose comment is exactly the given text.
 */
public class CommentExactMatchClause extends Clause {
    private final String match;

    public CommentExactMatchClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) throws DbException {
        visitor.visitCommentExactMatchClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("comment = ");
        quoteString(match, buf);
    }
}
