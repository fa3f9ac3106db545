/*
 * Keeps a compiled Pattern for matching comments and passes itself to the visitor's regex method.
 * Only the pattern source is written out, so flags given when compiling do not appear in the text,
 * and two clauses with equal sources compare equal whatever their flags.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.util.regex.Pattern;

/**
 * Revisions whose comment matches a regular expression.
 */
public class CommentRegexClause extends Clause {
    private final Pattern match;

    public CommentRegexClause(Pattern match) {
        this.match = match;
    }

    public Pattern getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) throws DbException {
        visitor.visitCommentRegexClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("comment =~ ");
        quoteString(match.pattern(), buf);
    }
}
