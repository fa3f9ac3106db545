/*
 * Carries a Query3 built elsewhere straight to the visitor; its text is whatever the query's
 * toString returns, so equality and hashing of this clause follow that string.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * A clause wrapping a ready-built Query3.
 */
public class Query3Clause extends Clause {
    private final Query3 query;

    public Query3Clause(Query3 query) {
        this.query = query;
    }

    public Query3 getQuery() {
        return query;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitQuery3Clause(this);
    }

    void toString(StringBuffer buf) {
        buf.append(query);
    }
}
