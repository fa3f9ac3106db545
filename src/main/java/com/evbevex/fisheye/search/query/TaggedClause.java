package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * "tagged OP tag" with the parser's operator codes (1 =, 2 !=, 3 &lt;, 4 &lt;=, 5 &gt;, 6 &gt;=):
 * "=" is an exact tag match, "!=" its negation, and the others open tag ranges, "&lt;" meaning
 * before the tag and "&gt;" after it.
 */
public class TaggedClause extends Clause {
    private final String tag;
    private final int op;

    public TaggedClause(String tag, int op) {
        this.tag = tag;
        this.op = op;
    }

    public void accept(ClauseVisitor visitor) throws DbException, IOException {
        if (op == 1) {
            new TaggedExactClause(tag).accept(visitor);
        } else if (op == 2) {
            new NotClause(new TaggedExactClause(tag)).accept(visitor);
        } else {
            TaggedRangeClause range = new TaggedRangeClause();
            if (op == 3 || op == 4) {
                range.setEndTag(tag);
                range.setEndInclusive(op == 4);
            } else {
                range.setStartTag(tag);
                range.setStartInclusive(op == 6);
            }
            range.accept(visitor);
        }
    }

    void toString(StringBuffer buf) {
        buf.append("tagged ").append(OPERATORS[op]).append(' ');
        quoteString(tag, buf);
    }
}
