package com.atlassian.fisheye;

/**
 * Called once for each item of a walk; returning false stops the walk.
 */
public interface StoppableVisitor<T> {
    boolean visit(T item);
}
