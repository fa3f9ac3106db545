/*
 * An immutable pair of a tree path and a case flag; AllowRules compares case-sensitively only when
 * this flag and its own flag are both set.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.Path;

/**
 * A directory tree that a repository's allow rules include.
 */
public class IncludeTree {

    private final Path tree;
    private final boolean caseSensitive;

    public IncludeTree(Path tree, boolean caseSensitive) {
        this.tree = tree;
        this.caseSensitive = caseSensitive;
    }

    public Path getTree() {
        return tree;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
