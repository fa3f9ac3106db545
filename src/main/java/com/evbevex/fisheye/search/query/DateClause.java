/*
 * Stores one date and a comparison code and is never visited as itself: each accept rewrites it
 * into a DateRangeClause that the visitor sees. toString keeps the original operator by indexing
 * OPERATORS with the code.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * A date compared with one operator (the parser's codes: 1 =, 2 !=, 3 &lt;, 4 &lt;=, 5 &gt;,
 * 6 &gt;=). It is searched as the equivalent date range, negated for "!=".
 */
public class DateClause extends Clause {
    private final long date;
    private final int op;

    public DateClause(long date, int op) {
        this.date = date;
        this.op = op;
    }

    public void accept(ClauseVisitor visitor) throws DbException, IOException {
        DateRangeClause range = new DateRangeClause();
        switch (op) {
            // Codes 3 and 4 set only an upper bound, e.g. date <= D becomes a range open below and
            // closed at D.
            case 3:
            case 4:
                range.setMax(date);
                range.setMaxInclusive(op == 4);
                break;
            case 5:
            case 6:
                range.setMin(date);
                range.setMinInclusive(op == 6);
                break;
            // Codes 1 and 2, and any other value, become the single-point range [D, D].
            default:
                range.setMin(date);
                range.setMax(date);
                range.setMinInclusive(true);
                range.setMaxInclusive(true);
        }
        // For != the point range is wrapped in a NotClause, so the visitor sees not date in [D,
        // D].
        if (op == 2) {
            new NotClause(range).accept(visitor);
        } else {
            range.accept(visitor);
        }
    }

    void toString(StringBuffer buf) {
        buf.append("date ").append(OPERATORS[op]).append(' ');
        appendDate(date, buf);
    }
}
