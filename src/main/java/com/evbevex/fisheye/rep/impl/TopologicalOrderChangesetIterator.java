package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hands out all the changesets of a repository oldest first. A changeset taken back because a
 * parent has not been handled yet comes again after that parent, so parents come before their
 * children.
 */
public class TopologicalOrderChangesetIterator implements Iterator<ChangeSet> {

    private final InternalRevisionCache<?> cache;
    private final LinkedList<ChangeSet> pending = new LinkedList<ChangeSet>();

    public TopologicalOrderChangesetIterator(InternalRevisionCache<?> cache) throws DbException {
        this.cache = cache;
        List<ChangeSet> all = new ArrayList<ChangeSet>();
        for (ChangeSet cs : cache.getChangeSets()) {
            all.add(cs);
        }
        Collections.sort(all, new Comparator<ChangeSet>() {
            public int compare(ChangeSet cs1, ChangeSet cs2) {
                return cs1.dateCompare(cs2);
            }
        });
        pending.addAll(all);
    }

    public boolean hasNext() {
        return !pending.isEmpty();
    }

    public ChangeSet next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        return pending.removeFirst();
    }

    /**
     * Puts the changeset back, after its parents, which come next.
     */
    public void takeBack(ChangeSet cs) throws DbException {
        pending.addFirst(cs);
        for (String parentId : cs.getParents()) {
            ChangeSet parent = cache.getChangeSet(parentId);
            if (parent != null && pending.remove(parent)) {
                pending.addFirst(parent);
            }
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
