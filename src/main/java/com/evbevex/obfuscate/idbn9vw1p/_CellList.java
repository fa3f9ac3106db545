package com.evbevex.obfuscate.idbn9vw1p;

/**
 * A cell list: keys in ascending order, each with an int value. The offset of
 * a cell is its index; offset 0 holds the begin sentinel, the key of one 0
 * char, which lies before every item.
 */
class _CellList {
    static final char[] SENTINEL = {0};

    private final int number;
    private char[][] keys = new char[16][];
    private int[] values = new int[16];
    private int size;

    _CellList(int number) {
        this.number = number;
        keys[0] = SENTINEL;
        size = 1;
    }

    /** The offset after {@code off}. */
    int next(int off) {
        return off + 1;
    }

    /** The offset before {@code off}. */
    int previous(int off) {
        return off - 1;
    }

    /** The header of the cell: its key length. */
    int getHeader(int off) {
        return keys[off].length;
    }

    /** Sets the value of the cell. */
    void setValue(int off, int value) {
        values[off] = value;
    }

    /** The value of the cell. */
    long readLong(int off) {
        return values[off];
    }

    /** Loads the key of the cell into {@code n}. */
    void load(_Cu n, int off) {
        n.setKey(keys[off]);
    }

    /** Compares {@code n} with the key of the cell. */
    int compare(_Cu n, int off) {
        return _Cu.compareKeys(n.toKey(), keys[off]);
    }

    /** Whether {@code off} is past the last cell. */
    boolean isEnd(int off) {
        return off >= size;
    }

    /** Replaces the key of the cell with {@code n}. */
    void store(_Cu n, int off) {
        keys[off] = n.toKey();
    }

    /** The size of the cell in chars. */
    int getSize(int off) {
        return keys[off].length;
    }

    /** Whether {@code off} is the begin sentinel or before it. */
    boolean isBegin(int off) {
        return off <= 0;
    }

    /** The number of this list. */
    int getNumber() {
        return number;
    }

    /** The end offset: one past the last cell. */
    int getEnd() {
        return size;
    }

    /**
     * The offset of the first cell whose key is not below {@code key}
     * (or above it, when {@code after}).
     */
    int find(char[] key, boolean after) {
        int low = 0, high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = _Cu.compareKeys(keys[mid], key);
            if (cmp < 0 || (after && cmp == 0))
                low = mid + 1;
            else
                high = mid - 1;
        }
        return low;
    }

    boolean contains(char[] key, int off) {
        return off < size && _Cu.compareKeys(keys[off], key) == 0;
    }

    void insertAt(int off, char[] key) {
        if (size == keys.length) {
            char[][] nk = new char[size * 2][];
            int[] nv = new int[size * 2];
            System.arraycopy(keys, 0, nk, 0, size);
            System.arraycopy(values, 0, nv, 0, size);
            keys = nk;
            values = nv;
        }
        System.arraycopy(keys, off, keys, off + 1, size - off);
        System.arraycopy(values, off, values, off + 1, size - off);
        keys[off] = key;
        values[off] = 0;
        size++;
    }

    void removeAt(int off) {
        System.arraycopy(keys, off + 1, keys, off, size - off - 1);
        System.arraycopy(values, off + 1, values, off, size - off - 1);
        keys[--size] = null;
    }

    /** Removes every cell but the sentinel. */
    void truncate(boolean shrink) {
        for (int i = 1; i < size; i++)
            keys[i] = null;
        size = 1;
        if (shrink && keys.length > 16) {
            keys = new char[16][];
            values = new int[16];
            keys[0] = SENTINEL;
        }
    }
}
