package com.evbevex.fisheye.util.bitset;

/**
 * Helpers for int sets.
 */
public class BitSetUtil {

    private BitSetUtil() {
    }

    /**
     * Clears every member of {@code set} up to and including {@code upto}.
     */
    public static void clearSetUpto(SortedIntSet set, long upto) {
        int limit = (int) Math.min(upto, Integer.MAX_VALUE);
        for (int i = set.nextSetBit(0); i >= 0 && i <= limit; i = set.nextSetBit(i + 1)) {
            set.clear(i);
            if (i == Integer.MAX_VALUE)
                break;
        }
    }
}
