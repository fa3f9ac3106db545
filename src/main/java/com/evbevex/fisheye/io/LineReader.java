package com.evbevex.fisheye.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of text lines, returned without their terminators.
 */
public interface LineReader extends Closeable
{
    /**
     * Which characters end a line.
     */
    enum Mode
    {
        /** only "\n" ends a line (a "\r" before it is dropped) */
        MODE_LF,
        /** "\n", "\r\n" and a lone "\r" all end a line */
        MODE_MIXED
    }

    /**
     * @return the next line without its terminator, or null at the end
     */
    String readLine() throws IOException;
}
