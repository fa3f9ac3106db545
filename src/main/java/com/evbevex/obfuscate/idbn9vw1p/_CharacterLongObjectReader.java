package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * Reads back the text stored under a prefix by a
 * {@link _CharacterLongObjectWriter}, one char at a time.
 */
public class _CharacterLongObjectReader {
    private final _ItemSpace space;
    private final _Cu cu;
    private final int prefixLength;
    private String chunk = "";
    private int pos;

    public _CharacterLongObjectReader(_ItemSpace space, _Cu prefix) {
        this.space = space;
        this.cu = _Cu.alloc(prefix);
        this.prefixLength = cu.length();
    }

    /**
     * @return the next char, or -1 at the end of the text
     */
    public int read() throws IOException {
        while (pos >= chunk.length()) {
            if (!space.next(cu, prefixLength))
                return -1;
            chunk = cu.stringAt(cu.skipLong(prefixLength));
            pos = 0;
        }
        return chunk.charAt(pos++);
    }

    public void close() {
        cu.dispose();
    }
}
