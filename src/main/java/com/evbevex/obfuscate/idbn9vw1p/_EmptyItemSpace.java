/*
 * An item space that holds nothing and takes nothing: every move fails, exists is false, both diff
 * bounds are 0, and writes throw IOException.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * An ItemSpace that holds no items and takes none.
 */
public class _EmptyItemSpace extends _ItemSpace {

    /**
     * Returns -1, the not-found result, and leaves cu unchanged.
     */
    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy) {
        return -1;
    }

    public boolean exists(_Cu cu) {
        return false;
    }

    public void insert(_Cu toInsert) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public void delete(_Cu toDelete) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) {
        return 0;
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) {
        return 0;
    }

    /**
     * Reports the same maximum a new cursor has room for.
     */
    public int getMaxItemLength() {
        return _Cu.MAX_LENGTH;
    }

    public boolean isWriteable() {
        return false;
    }
}
