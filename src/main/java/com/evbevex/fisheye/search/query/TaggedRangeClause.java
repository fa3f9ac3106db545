/*
 * Mutable query-tree node for tag ranges, filled in through its setters and handed to
 * visitTaggedRangeClause. TaggedClause sets only one side per operator. A null tag leaves that
 * side unbounded, and the inclusive flag of an unset side is not printed.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Revisions after a start tag and/or before an end tag, each end inclusive or not.
 */
public class TaggedRangeClause extends Clause {
    private String startTag;
    private String endTag;
    private boolean startInclusive;
    private boolean endInclusive;

    public String getStartTag() {
        return startTag;
    }

    public void setStartTag(String startTag) {
        this.startTag = startTag;
    }

    public String getEndTag() {
        return endTag;
    }

    public void setEndTag(String endTag) {
        this.endTag = endTag;
    }

    public boolean isStartInclusive() {
        return startInclusive;
    }

    public void setStartInclusive(boolean startInclusive) {
        this.startInclusive = startInclusive;
    }

    public boolean isEndInclusive() {
        return endInclusive;
    }

    public void setEndInclusive(boolean endInclusive) {
        this.endInclusive = endInclusive;
    }

    public void accept(ClauseVisitor visitor) throws IOException {
        visitor.visitTaggedRangeClause(this);
    }

    void toString(StringBuffer buf) {
        // With both ends set, the range prints in interval notation, with '[' or ']' for an
        // inclusive end and '(' or ')' for an exclusive one. For example, an inclusive start and
        // an exclusive end give "between tags [start, end)", with both tags quoted.
        if (startTag != null && endTag != null) {
            buf.append("between tags ").append(startInclusive ? '[' : '(');
            quoteString(startTag, buf);
            buf.append(", ");
            quoteString(endTag, buf);
            buf.append(endInclusive ? ']' : ')');
        } else if (startTag != null) {
            // An inclusive start prints in operator form as "tagged >=", the same form
            // TaggedClause takes for op 6. An exclusive start prints as "after tag".
            buf.append(startInclusive ? "tagged >= " : "after tag ");
            quoteString(startTag, buf);
        } else if (endTag != null) {
            buf.append(endInclusive ? "tagged <= " : "before tag ");
            quoteString(endTag, buf);
        }
    }
}
