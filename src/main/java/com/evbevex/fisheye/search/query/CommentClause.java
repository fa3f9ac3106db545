/*
 * Holds the text for a full-text search of comments; the visitor gets this clause itself, and
 * toString writes comment matches with the text quoted, e.g. comment matches "fix \"bug\"".
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Full-text search of the changeset comments.
 */
public class CommentClause extends Clause {
    private final String match;

    public CommentClause(String match) {
        this.match = match;
    }

    public String getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitCommentClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("comment matches ");
        quoteString(match, buf);
    }
}
