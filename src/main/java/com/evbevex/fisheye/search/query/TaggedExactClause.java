/*
 * Query-tree node for an exact tag test. TaggedClause builds it for = and != (wrapped in NotClause
 * for !=), and it reaches the visitor through visitTaggedClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Revisions carrying a tag.
 */
public class TaggedExactClause extends Clause {
    private final String tag;

    public TaggedExactClause(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitTaggedClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("tagged = ");
        quoteString(tag, buf);
    }
}
