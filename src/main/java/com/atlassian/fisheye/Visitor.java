package com.atlassian.fisheye;

/**
 * Called once for each item of a walk that always runs to the end.
 */
public interface Visitor<T> {
    void visit(T item);
}
