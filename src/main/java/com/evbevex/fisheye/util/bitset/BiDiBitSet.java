package com.evbevex.fisheye.util.bitset;

import java.util.BitSet;

/**
 * A bit set that can also be searched backwards.
 */
public class BiDiBitSet extends BitSet implements SortedIntSet {

    public BiDiBitSet() {
    }

    public BiDiBitSet(int nbits) {
        super(nbits);
    }

    public int prevSetBit(int idx) {
        return idx < 0 ? -1 : previousSetBit(idx);
    }
}
