package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.search.ClauseVisitor;

/**
 * Revisions by path: an Ant-style glob ("like") or an exact path, either of them inverted.
 */
public class PathClause extends Clause {
    private final String pattern;
    private final boolean glob;
    private final boolean invert;

    public PathClause(String pattern, boolean glob, boolean invert) {
        this.pattern = pattern;
        this.glob = glob;
        this.invert = invert;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isGlob() {
        return glob;
    }

    public boolean isInvert() {
        return invert;
    }

    public void accept(ClauseVisitor visitor) {
        visitor.visitPathClause(this);
    }

    void toString(StringBuffer buf) {
        buf.append("path ");
        if (glob) {
            buf.append(invert ? "not like " : "like ");
        } else {
            buf.append(invert ? "!= " : "= ");
        }
        quoteString(pattern, buf);
    }
}
