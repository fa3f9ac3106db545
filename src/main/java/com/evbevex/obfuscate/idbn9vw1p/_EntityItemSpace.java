package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * The entities under a prefix of another ItemSpace: each item is one distinct
 * component that follows the prefix, whatever follows it in turn. For example
 * the items [E 1 A "x"], [E 1 B 7] and [E 2 A "y"] under the prefix [E] give
 * the entities [1] and [2]. Read only.
 */
public class _EntityItemSpace extends _ItemSpace {
    private final _ItemSpace source;
    private final _Cu prefix;

    public _EntityItemSpace(_ItemSpace source, _Cu prefix) {
        this.source = source;
        this.prefix = _Cu.alloc(prefix);
    }

    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        int pl = prefix.length();
        _Cu full = _Cu.alloc(prefix).append(cu);
        try {
            int r;
            if (cu.length() == 0) {
                // nothing lies before the empty key; forwards the prefix item itself is no entity
                if (!forwards)
                    return -1;
                r = source.move(full, pl, false, true, lazy);
            } else if (forwards != acceptEqual) {
                // past (forwards) or up to (backwards) every item under the entity in cu
                full.appendInfinity();
                r = source.move(full, pl, true, forwards, lazy);
            } else {
                r = source.move(full, pl, acceptEqual, forwards, lazy);
            }
            if (r < 0 || full.length() == pl)
                return -1;
            full.setLength(full.skipComponent(pl));
            int common = _Cu.commonLength(cu, full, pl);
            if (common < protectedLength)
                return -1;
            cu.copyFrom(full, pl);
            return common;
        } finally {
            full.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        _Cu c = _Cu.alloc(cu);
        try {
            return move(c, 0, true, true, false) >= 0 && c.equals(cu);
        } finally {
            c.dispose();
        }
    }

    public void insert(_Cu toInsert) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public void delete(_Cu toDelete) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        _Cu low = _Cu.alloc(prefix).append(lowerBound);
        _Cu high = _Cu.alloc(prefix).append(upperBound).appendInfinity();
        try {
            return source.getMaxDiff(low, high);
        } finally {
            low.dispose();
            high.dispose();
        }
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return 0;
    }

    public int getMaxItemLength() {
        return source.getMaxItemLength() - prefix.length();
    }

    public boolean isWriteable() {
        return false;
    }

    public String toString() {
        return "EntityItemSpace[" + prefix + "]";
    }
}
