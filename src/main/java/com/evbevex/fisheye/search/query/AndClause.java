package com.evbevex.fisheye.search.query;

/**
 * All sub-clauses must match.
 */
public class AndClause extends BoolClause {
    public AndClause() {
        super(true);
    }
}
