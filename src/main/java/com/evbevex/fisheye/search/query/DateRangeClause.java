/*
 * Keeps an optional lower and upper date with an inclusive flag for each, and passes itself to the
 * visitor's date method; DateClause builds one from a single comparison. The bounds are boxed
 * Longs so that null means an open end. Both inclusive flags start false until set.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions dated within a range; either end may be open (null) and each end is inclusive or not.
 */
public class DateRangeClause extends Clause {
    private Long min;
    private Long max;
    private boolean minInclusive;
    private boolean maxInclusive;

    public void setMin(long min) {
        this.min = min;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setMinInclusive(boolean minInclusive) {
        this.minInclusive = minInclusive;
    }

    public void setMaxInclusive(boolean maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    public Long getMinDate() {
        return min;
    }

    public Long getMaxDate() {
        return max;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitDateClause(this);
    }

    void toString(StringBuffer buf) {
        // With both ends set the range is written in interval notation, e.g. min inclusive and max
        // exclusive gives date in [A, B).
        if (min != null && max != null) {
            buf.append("date in ").append(minInclusive ? '[' : '(');
            appendDate(min, buf);
            buf.append(", ");
            appendDate(max, buf);
            buf.append(maxInclusive ? ']' : ')');
        } else if (min != null) {
            buf.append(minInclusive ? "date >= " : "date > ");
            appendDate(min, buf);
        } else if (max != null) {
            buf.append(maxInclusive ? "date <= " : "date < ");
            appendDate(max, buf);
        } else {
            // With neither end set, a fixed span of dates is written and the inclusive flags play
            // no part.
            buf.append("date in [0000-01-01, 9999-12-31]");
        }
    }
}
