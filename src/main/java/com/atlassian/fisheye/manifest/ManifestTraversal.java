package com.atlassian.fisheye.manifest;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the entries of one manifest in a chain of delta manifests, in path id order, so the
 * chain can be merged: the traversal with the lowest next path id goes first, and for the same
 * path the newer manifest (the greater depth) wins.
 */
class ManifestTraversal {

    private final int depth;
    private final Iterator<ManifestDbEntry> entries;
    private ManifestDbEntry current;

    ManifestTraversal(int depth, Iterator<ManifestDbEntry> entries) {
        this.depth = depth;
        this.entries = entries;
        this.current = entries.hasNext() ? entries.next() : null;
    }

    boolean hasNext() {
        return current != null;
    }

    ManifestDbEntry next() {
        if (current == null) {
            throw new NoSuchElementException();
        }
        ManifestDbEntry result = current;
        current = entries.hasNext() ? entries.next() : null;
        return result;
    }

    static class TraversalComparator implements Comparator<ManifestTraversal> {
        public int compare(ManifestTraversal t1, ManifestTraversal t2) {
            long p1 = t1.current == null ? Long.MAX_VALUE : t1.current.getPathId();
            long p2 = t2.current == null ? Long.MAX_VALUE : t2.current.getPathId();
            if (p1 != p2) {
                return p1 < p2 ? -1 : 1;
            }
            return t2.depth - t1.depth;
        }
    }
}
