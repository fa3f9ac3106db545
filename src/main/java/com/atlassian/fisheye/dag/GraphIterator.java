package com.atlassian.fisheye.dag;

import java.util.Iterator;

/**
 * Walks the nodes of a directed graph, each node once.
 */
public interface GraphIterator<T> extends Iterator<T> {

    /**
     * Does not walk on from the node last returned by next(): its neighbours are reached only
     * through other nodes.
     */
    void prune();
}
