package com.evbevex.fisheye.util.bitset;

/**
 * A set of non-negative ints, walkable in both directions.
 */
public interface SortedIntSet {

    boolean get(int idx);

    void set(int idx);

    void clear(int idx);

    /**
     * @return the first member at or after idx, or -1
     */
    int nextSetBit(int idx);

    /**
     * @return the last member at or before idx, or -1
     */
    int prevSetBit(int idx);

    /**
     * @return one more than the largest member, or 0 when empty
     */
    int length();

    /**
     * @return the number of members
     */
    int cardinality();
}
