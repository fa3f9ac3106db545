/*
 * Presents the items of a source space that start with a fixed prefix as if the prefix were
 * absent. Each call puts the prefix in front of its argument and hands the result to the source,
 * and move takes the prefix off the found item again. Temporary cursors are disposed in finally
 * blocks, so they are released when the source throws too.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * The items of another ItemSpace that start with a prefix, seen without the
 * prefix.
 */
public class _ItemSubspace extends _ItemSpace {
    private final _ItemSpace source;
    private final _Cu prefix;

    public _ItemSubspace(_ItemSpace source, _Cu prefix) {
        this.source = source;
        this.prefix = _Cu.alloc(prefix);
    }

    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        int pl = prefix.length();
        _Cu full = _Cu.alloc(prefix).append(cu);
        try {
            // Adding pl to the protected length keeps the source from leaving the prefix. With
            // prefix "ab", cu "c" and protectedLength 0, a source move to "abd" returns 2, so this
            // returns 0 and cu becomes "d".
            int r = source.move(full, pl + protectedLength, acceptEqual, forwards, lazy);
            if (r < 0)
                return r;
            cu.copyFrom(full, pl);
            return r - pl;
        } finally {
            full.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        _Cu full = _Cu.alloc(prefix).append(cu);
        try {
            return source.exists(full);
        } finally {
            full.dispose();
        }
    }

    public void insert(_Cu toInsert) throws IOException {
        _Cu full = _Cu.alloc(prefix).append(toInsert);
        try {
            source.insert(full);
        } finally {
            full.dispose();
        }
    }

    public void delete(_Cu toDelete) throws IOException {
        _Cu full = _Cu.alloc(prefix).append(toDelete);
        try {
            source.delete(full);
        } finally {
            full.dispose();
        }
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        _Cu low = _Cu.alloc(prefix).append(lowerBound);
        _Cu high = _Cu.alloc(prefix).append(upperBound);
        try {
            return source.getMaxDiff(low, high);
        } finally {
            low.dispose();
            high.dispose();
        }
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        _Cu low = _Cu.alloc(prefix).append(lowerBound);
        _Cu high = _Cu.alloc(prefix).append(upperBound);
        try {
            return source.getMinDiff(low, high);
        } finally {
            low.dispose();
            high.dispose();
        }
    }

    /**
     * Every source item spends prefix.length() chars on the prefix, so fewer are left for a
     * subspace item.
     */
    public int getMaxItemLength() {
        return source.getMaxItemLength() - prefix.length();
    }

    public boolean isWriteable() {
        return source.isWriteable();
    }

    public String toString() {
        return "ItemSubspace[" + prefix + "]";
    }
}
