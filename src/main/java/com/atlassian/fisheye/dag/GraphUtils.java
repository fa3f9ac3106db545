/*
 * Walks a graph given only as a neighbour function, breadth first. Start nodes are queued up
 * front. A returned node's neighbours are queued lazily, on the next hasNext() or next() call,
 * unless prune() cleared it first. Nodes are deduplicated by their extracted id, so a node
 * reachable along several paths comes out once.
 */
package com.atlassian.fisheye.dag;

import com.google.common.base.Function;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Graph walks over nodes whose neighbours are given by a function.
 */
public final class GraphUtils {

    private GraphUtils() {
    }

    /**
     * Breadth first walk from the start nodes, nearest first. A node is returned once, as named
     * by idExtractor; null nodes are skipped.
     */
    public static <T, K> GraphIterator<T> iterateBreadthFirst(Collection<? extends T> start,
                                                             final Function<T, ? extends Collection<? extends T>> neighbours,
                                                             final Function<T, K> idExtractor) {
        final Deque<T> queue = new ArrayDeque<T>();
        final Set<K> seen = new HashSet<K>();
        for (T node : start) {
            // Ids go into seen when a node is queued, not when it is returned, so duplicate start
            // nodes add nothing.
            if (node != null && seen.add(idExtractor.apply(node))) {
                queue.add(node);
            }
        }
        return new GraphIterator<T>() {
            // The node returned last whose neighbours are not queued yet; null once it has been
            // expanded or pruned.
            private T last;

            public boolean hasNext() {
                // Queuing the pending neighbours first lets an empty queue refill before the
                // answer is given.
                expandLast();
                return !queue.isEmpty();
            }

            public T next() {
                expandLast();
                if (queue.isEmpty()) {
                    throw new NoSuchElementException();
                }
                last = queue.poll();
                return last;
            }

            public void prune() {
                // With last cleared, expandLast has nothing to expand, so this node's neighbours
                // are never queued from it.
                last = null;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            private void expandLast() {
                if (last != null) {
                    Collection<? extends T> next = neighbours.apply(last);
                    if (next != null) {
                        for (T node : next) {
                            // Later paths to a node already queued or returned add nothing.
                            if (node != null && seen.add(idExtractor.apply(node))) {
                                queue.add(node);
                            }
                        }
                    }
                    // Cleared so that repeated hasNext() calls expand the node only once.
                    last = null;
                }
            }
        };
    }
}
