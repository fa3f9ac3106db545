/*
 * Wraps one clause and passes itself to the visitor's not method, which reaches the inner clause
 * through getDelegate; toString puts not before the delegate's own text, which a BoolClause with
 * several sub-clauses writes in parentheses.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.ClauseVisitor;

import java.io.IOException;

/**
 * Matches the revisions its delegate does not match.
 */
public class NotClause extends Clause {
    private final Clause delegate;

    public NotClause(Clause delegate) {
        this.delegate = delegate;
    }

    public Clause getDelegate() {
        return delegate;
    }

    public void accept(ClauseVisitor visitor) throws IOException, DbException {
        visitor.visitNotClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("not ");
        delegate.toString(buf);
    }
}
