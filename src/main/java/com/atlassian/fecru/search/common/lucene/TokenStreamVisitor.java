package com.atlassian.fecru.search.common.lucene;

/**
 * Receives the terms of an analysed text, in order.
 */
public interface TokenStreamVisitor {
    void visit(String term);
}
