package com.evbevex.fisheye.rep;

import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongBidirectionalIterator;

/**
 * The repository's revisions (by revision number) fetched but not yet slurped into the cache.
 */
public class RevListCache<V> {

    private final Long2ObjectSortedMap<V> revisions = new Long2ObjectAVLTreeMap<V>();

    public void add(Long2ObjectMap<V> entries) {
        revisions.putAll(entries);
    }

    public boolean isEmpty() {
        return revisions.isEmpty();
    }

    /**
     * @return the first revision held, -1 when empty
     */
    public long getStartRevision() {
        return revisions.isEmpty() ? -1 : revisions.firstLongKey();
    }

    /**
     * @return the last revision held, -1 when empty
     */
    public long getEndRevision() {
        return revisions.isEmpty() ? -1 : revisions.lastLongKey();
    }

    /**
     * @return the last revision of the first block of (at most) blockSize revisions, -1 when empty
     */
    public long getBlockEnd(long blockSize) {
        long end = -1;
        long count = 0;
        for (LongBidirectionalIterator i = revisions.keySet().iterator(); i.hasNext() && count < blockSize; count++) {
            end = i.nextLong();
        }
        return end;
    }

    /**
     * Drops every revision below the given one.
     */
    public void removeUpto(long revision) {
        revisions.headMap(revision).clear();
    }

    public Long2ObjectSortedMap<V> getRevisions() {
        return revisions;
    }
}
