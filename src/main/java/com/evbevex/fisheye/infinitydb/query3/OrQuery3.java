package com.evbevex.fisheye.infinitydb.query3;

/**
 * Matches the items that match any clause.
 */
public class OrQuery3 extends BooleanQuery3 {

    protected boolean isAnd() {
        return false;
    }
}
