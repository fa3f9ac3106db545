package com.evbevex.fisheye.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the characters of a file written in UTF-16 little endian (the encoding temporary text copies
 * are kept in), with the option to jump to any character position.
 */
public class Utf16ERandomAccessIoStream extends Reader
{
    /** The encoding name of the files this reads. */
    public static final String UTF_16LE = "UTF-16LE";

    private final BufferedRandomAccessInputStream in;

    public Utf16ERandomAccessIoStream(BufferedRandomAccessInputStream in)
    {
        this.in = in;
    }

    @Override
    public int read() throws IOException
    {
        int lo = in.read();
        if (lo == -1)
        {
            return -1;
        }
        int hi = in.read();
        if (hi == -1)
        {
            // a truncated last code unit
            return -1;
        }
        return (hi << 8) | lo;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            int c = read();
            if (c == -1)
            {
                break;
            }
            cbuf[off + n++] = (char) c;
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    /**
     * @return the index of the next character read
     */
    public long getCharPosition()
    {
        return in.getPosition() / 2;
    }

    /**
     * Moves to the given character index.
     */
    public void seekChar(long index)
    {
        in.seek(index * 2);
    }

    @Override
    public void close() throws IOException
    {
        in.close();
    }
}
