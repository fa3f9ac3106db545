package com.evbevex.fisheye.util.bitset;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Walking a segmented int set across segments, and trimming it.
 */
public class SegmentedIntSetTest {

    @Test
    public void walksAcrossSegmentsAndTrimsUpToAnId() {
        SegmentedIntSet set = new SegmentedIntSet();
        set.set(3);
        set.set(8191);
        set.set(8192);
        set.set(40000);
        assertEquals(8192, set.nextSetBit(4000 + 4192));
        assertEquals(8191, set.prevSetBit(8191));
        assertEquals(3, set.prevSetBit(8190));
        assertEquals(40001, set.length());

        BitSetUtil.clearSetUpto(set, 8191);
        assertEquals("{8192, 40000}", set.toString());
        BitSetUtil.clearSetUpto(set, set.length() + 1);
        assertEquals(0, set.cardinality());
    }
}
