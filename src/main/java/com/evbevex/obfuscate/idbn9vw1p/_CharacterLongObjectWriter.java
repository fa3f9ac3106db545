package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * Stores text of any length under a prefix, as the items prefix, chunk
 * number, chunk text. The text is written on {@link #close()}, replacing
 * whatever was stored under the prefix.
 */
public class _CharacterLongObjectWriter {
    /** Chars per item, so that an item stays well under the item length limit. */
    static final int CHUNK_LENGTH = 512;

    private final _ItemSpace space;
    private final _Cu prefix;
    private final StringBuilder text = new StringBuilder();
    private boolean closed;

    public _CharacterLongObjectWriter(_ItemSpace space, _Cu prefix) {
        this.space = space;
        this.prefix = _Cu.alloc(prefix);
    }

    public void write(String s) throws IOException {
        if (closed)
            throw new IOException("writer closed");
        text.append(s);
    }

    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        _Cu cu = _Cu.alloc(prefix);
        int pl = cu.length();
        try {
            space.deleteSubspace(prefix);
            long chunk = 0;
            int i = 0;
            do {
                int end = Math.min(text.length(), i + CHUNK_LENGTH);
                cu.setLength(pl).append(chunk++).append(text.substring(i, end));
                space.insert(cu);
                i = end;
            } while (i < text.length());
        } finally {
            cu.dispose();
            prefix.dispose();
        }
    }
}
