package com.evbevex.fisheye.search.query;

/**
 * Any sub-clause may match.
 */
public class OrClause extends BoolClause {
    public OrClause() {
        super(false);
    }
}
