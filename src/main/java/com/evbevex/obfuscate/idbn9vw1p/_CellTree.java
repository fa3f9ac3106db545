package com.evbevex.obfuscate.idbn9vw1p;

/**
 * An ordered tree of keys kept in a cell list of a store.
 */
class _CellTree {
    /** The root cell list. */
    final _CellList root;

    _CellTree(_CellStore store, _CellList root, int number) {
        this.root = root != null ? root : store.newCellList();
    }

    /**
     * Moves {@code n} forwards to the first key above it ({@code exclusive})
     * or not below it, in {@code list}; the key must keep the first
     * {@code mark} chars of {@code n}.
     *
     * @return the number of chars the key has in common with the old
     *         {@code n}, or -1 when there is none
     */
    int moveForwards(_Cu n, int mark, _CellList list, _Position pos, boolean exclusive) {
        char[] key = n.toKey();
        int off = list.find(key, exclusive);
        if (list.isBegin(off))
            off = list.next(off);
        if (list.isEnd(off))
            return -1;
        pos.set(list, off);
        _Cu found = _Cu.alloc();
        try {
            pos.load(found);
            int r = _Cu.commonLength(n, found, 0);
            if (r < mark)
                return -1;
            n.copyFrom(found);
            return r;
        } finally {
            found.dispose();
        }
    }

    /**
     * Sets {@code pos} to the first key above {@code n} ({@code after}) or not
     * below it.
     *
     * @return false when the list has lost its begin sentinel
     */
    boolean seek(_Cu n, _CellList list, _Position pos, boolean after) {
        if (list.getEnd() == 0 || list.getHeader(0) != 1)
            return false;
        pos.set(list, list.find(n.toKey(), after));
        return true;
    }

    /**
     * Whether {@code n} is in the tree; {@code pos} is set to where it is or
     * would be.
     */
    boolean contains(_Cu n, _Position pos) {
        char[] key = n.toKey();
        int off = root.find(key, false);
        pos.set(root, off);
        return root.contains(key, off);
    }

    /**
     * Inserts {@code n} unless present, with the value of {@code data} when
     * it is an Integer.
     */
    void insert(_Cu n, Object data) {
        char[] key = n.toKey();
        int off = root.find(key, false);
        if (!root.contains(key, off))
            root.insertAt(off, key);
        if (data instanceof Integer)
            root.setValue(off, ((Integer) data).intValue());
    }

    /**
     * Inserts the items of a packet as written by {@link _ItemSpace#nextItems}.
     */
    void insertItems(byte[] buff, int offset, int length) {
        _Cu cu = _Cu.alloc();
        try {
            int i = offset;
            int end = offset + length;
            while (i + 4 <= end) {
                int ibl = ((buff[i + 2] & 0xFF) << 8) | (buff[i + 3] & 0xFF);
                i += 4;
                cu.clear();
                for (int j = 0; j < ibl && i + j + 1 < end; j += 2)
                    cu.append((char) (((buff[i + j] & 0xFF) << 8) | (buff[i + j + 1] & 0xFF)));
                if (cu.length() > 0)
                    insert(cu, null);
                i += ibl;
            }
        } finally {
            cu.dispose();
        }
    }

    /**
     * Deletes {@code n} when present.
     */
    void delete(_Cu n) {
        char[] key = n.toKey();
        int off = root.find(key, false);
        if (off > 0 && root.contains(key, off))
            root.removeAt(off);
    }

    /**
     * Deletes every key.
     *
     * @param shrink whether the storage is released as well
     */
    void clear(boolean shrink) {
        root.truncate(shrink);
    }
}
