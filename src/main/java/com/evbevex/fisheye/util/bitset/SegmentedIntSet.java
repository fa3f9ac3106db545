/*
 * Stores a set of ints as a sorted map from segment base to an 8192-bit BiDiBitSet, so memory is
 * spent only on the 8192-wide ranges that were ever set. Every operation splits an index into a
 * base (low 13 bits cleared) and an offset (the low 13 bits), then works on that segment's bitset.
 * nextSetBit and prevSetBit search the starting segment first, then move through the map's keys in
 * order via nextSegment and prevSegment, which return -1 when no segment is left. Segments are
 * created by set and never removed, so a segment may hold no set bits.
 */
package com.evbevex.fisheye.util.bitset;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

/**
 * A int set implemented as a segmented bitset.
 */
public class SegmentedIntSet implements SortedIntSet {
    /**
     * SEGMENT_HIMASK clears the low 13 bits, matching a SEGMENT_BITSIZE of 2^13; e.g. idx 10000
     * gives base 8192 and offset 1808, and idx -1 gives base -8192 and offset 8191.
     */
    static final int SEGMENT_BITSIZE = 8192;
    static final int SEGMENT_HIMASK = ~0x1FFF;

    /**
     * Keys are always multiples of 8192, so no key can equal -1, which lets the segment walkers
     * use -1 as their end marker.
     */
    private final Int2ObjectSortedMap<BiDiBitSet> segments; // Integer  -> BiDirBitSet map

    public SegmentedIntSet() {
        segments = new Int2ObjectAVLTreeMap<BiDiBitSet>();
    }

    public boolean get(int idx) {
        int segment = idx & SEGMENT_HIMASK; // hi bits
        BiDiBitSet bs = segments.get(segment);
        if (bs == null)
            return false; // not there
        int idxOffset = idx - segment; // lo bits
        return bs.get(idxOffset);
    }

    public void set(int idx) {
        int segment = idx & SEGMENT_HIMASK;
        BiDiBitSet bs = segments.get(segment);
        // Only set allocates segments; get and clear leave an absent segment absent.
        if (bs == null) {
            bs = new BiDiBitSet(SEGMENT_BITSIZE);
            segments.put(segment, bs);
        }
        int idxOffset = idx - segment;
        bs.set(idxOffset);
    }

    public void clear(int idx) {
        int segment = idx & SEGMENT_HIMASK; // hi bits
        BiDiBitSet bs = segments.get(segment);
        if (bs != null) {
            int idxOffset = idx - segment; // lo bits
            bs.clear(idxOffset);
        }
    }

    public int nextSetBit(int idx) {
        int segment = idx & SEGMENT_HIMASK; // hi bits
        int idxOffset = idx - segment;
        do {
            BiDiBitSet bs = segments.get(segment);
            if (bs != null) {
                int nextOffset = bs.nextSetBit(idxOffset);
                if (nextOffset != -1)
                    return nextOffset + segment;
            }
            segment = nextSegment(segment);
            idxOffset = 0; // all subsequent segments start at zero offset.
        } while (segment != -1); // no more.
        return -1;
    }

    public int prevSetBit(int idx) {
        int segment = idx & SEGMENT_HIMASK; // hi bits
        int idxOffset = idx - segment;
        do {
            BiDiBitSet bs = segments.get(segment);
            if (bs != null) {
                int prevOffset = bs.prevSetBit(idxOffset);
                if (prevOffset != -1)
                    return prevOffset + segment;
            }
            segment = prevSegment(segment);
            idxOffset = SEGMENT_BITSIZE; // all preceeding segments start at max offset.
        } while (segment != -1); // no more.
        return -1;
    }

    public int length() {
        // Integer.MAX_VALUE is above the largest possible base (0x7FFFE000), so the exclusive
        // headMap bound still covers every segment; the walk goes downward, skips segments whose
        // bits were all cleared, and returns 0 if none holds a bit.
        int segment = prevSegment(Integer.MAX_VALUE);
        while (segment != -1) {
            BiDiBitSet bs = segments.get(segment);
            if (bs.length() > 0)
                return bs.length() + segment;
            segment = prevSegment(segment);
        }
        return 0;
    }

    public int cardinality() {
        int count = 0;
        // Sums every segment, including emptied ones, which add zero.
        for (BiDiBitSet bs : segments.values())
            count += bs.cardinality();
        return count;
    }

    private int nextSegment(int segment) {
        // tailMap(segment + 1) excludes the current base; segment + 1 cannot overflow because the
        // largest base is 0x7FFFE000.
        ObjectSortedSet<Int2ObjectMap.Entry<BiDiBitSet>> tailsegs = segments.tailMap(segment + 1).int2ObjectEntrySet();
        if (tailsegs.isEmpty())
            return -1;
        return tailsegs.first().getIntKey();
    }

    private int prevSegment(int segment) {
        ObjectSortedSet<Int2ObjectMap.Entry<BiDiBitSet>> headsegs = segments.headMap(segment).int2ObjectEntrySet();
        if (headsegs.isEmpty())
            return -1;
        Integer prev = headsegs.last().getIntKey();
        return prev;
    }

    //
    // Object support
    //

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        String separator = "";
        buffer.append('{');
        // Lists members upward from 0 through nextSetBit, e.g. {3, 8200}.
        for (int i = nextSetBit(0); i >= 0; i = nextSetBit(i + 1)) {
            buffer.append(separator);
            separator = ", ";
            buffer.append(i);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
