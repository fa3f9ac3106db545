package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * A destination for items.
 */
public abstract class _ItemOutput {

    public abstract void insert(_Cu toInsert) throws IOException;

    public abstract void delete(_Cu toDelete) throws IOException;

    /**
     * Inserts {@code o} as one item: a cursor as it is, anything else as a
     * single component.
     */
    public void insert(Object o) throws IOException {
        _Cu cu = _Cu.alloc(o);
        try {
            insert(cu);
        } finally {
            cu.dispose();
        }
    }

    public void delete(Object o) throws IOException {
        _Cu cu = _Cu.alloc(o);
        try {
            delete(cu);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Inserts the items of a packet as written by
     * {@link _ItemSpace#nextItems}: each item is two zero bytes, a 16-bit
     * byte length and the key chars, high byte first.
     */
    public void writeItems(byte[] buff, int offset, int length) throws IOException {
        _Cu cu = _Cu.alloc();
        try {
            int i = offset;
            int end = offset + length;
            while (i + 4 <= end) {
                int ibl = ((buff[i + 2] & 0xFF) << 8) | (buff[i + 3] & 0xFF);
                i += 4;
                if (i + ibl > end)
                    throw new IOException("truncated item packet");
                cu.clear();
                for (int j = 0; j < ibl; j += 2)
                    cu.append((char) (((buff[i + j] & 0xFF) << 8) | (buff[i + j + 1] & 0xFF)));
                insert(cu);
                i += ibl;
            }
        } finally {
            cu.dispose();
        }
    }

    /**
     * Writes out any buffered items; nothing is buffered here.
     */
    public void flush() throws IOException {
    }

    /**
     * The memory held by this output; none here.
     */
    public long getMemoryUsageBytes() {
        return 0;
    }
}
