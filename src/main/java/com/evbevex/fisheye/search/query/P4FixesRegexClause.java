package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.util.regex.Pattern;

/**
 * Revisions of changesets fixing a Perforce job whose id matches a regular expression.
 */
public class P4FixesRegexClause extends Clause {
    private final Pattern match;

    public P4FixesRegexClause(Pattern match) {
        this.match = match;
    }

    public Pattern getMatch() {
        return match;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitP4FixesRegexClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("p4:jobid =~ ");
        quoteString(match.pattern(), buf);
    }
}
