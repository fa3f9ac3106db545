package com.evbevex.fisheye.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the lines of what is read through it (see
 * {@link LineCountingOutputStream} for what a line is) and can copy every byte read to a client,
 * e.g. a diff text cache.
 */
public class LineCountingInputStream extends FilterInputStream
{
    /**
     * How the content is split into characters for counting.
     */
    public enum CharMode
    {
        /** single bytes (ASCII-compatible encodings such as UTF-8 or ISO-8859-1) */
        BYTES,
        /** the encoding is given by a byte order mark at the start (UTF-16 big or little endian,
         * or UTF-8); without one, single bytes */
        BOM
    }

    private final CharMode charMode;
    private final DuplicatingOutputStream.Client client;
    private final LineCountingOutputStream counter = new LineCountingOutputStream();

    /** bytes of the first 2 that decide a BOM, before the mode is known */
    private final byte[] head = new byte[2];
    private int headLength;
    /** 0 for bytes, 1 for UTF-16 big endian, 2 for UTF-16 little endian */
    private int utf16;
    private boolean modeKnown;
    private int pendingByte = -1;

    public LineCountingInputStream(InputStream in)
    {
        this(in, CharMode.BYTES, null);
    }

    /**
     * @param client receives every byte read; may be null
     */
    public LineCountingInputStream(InputStream in, CharMode charMode, DuplicatingOutputStream.Client client)
    {
        super(in);
        this.charMode = charMode;
        this.client = client;
        this.modeKnown = charMode == CharMode.BYTES;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b != -1)
        {
            seen(b);
            if (client != null)
            {
                client.write(b);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        for (int i = off; i < off + n; i++)
        {
            seen(b[i] & 0xff);
        }
        if (n > 0 && client != null)
        {
            client.write(b, off, n);
        }
        return n;
    }

    private void seen(int b)
    {
        if (!modeKnown)
        {
            head[headLength++] = (byte) b;
            if (headLength < 2)
            {
                return;
            }
            modeKnown = true;
            int h0 = head[0] & 0xff;
            int h1 = head[1] & 0xff;
            if (h0 == 0xfe && h1 == 0xff)
            {
                utf16 = 1;
                return;
            }
            if (h0 == 0xff && h1 == 0xfe)
            {
                utf16 = 2;
                return;
            }
            counter.write(h0);
            counter.write(h1);
            return;
        }
        if (utf16 == 0)
        {
            counter.write(b);
            return;
        }
        if (pendingByte < 0)
        {
            pendingByte = b;
            return;
        }
        int unit = utf16 == 1 ? (pendingByte << 8) | b : (b << 8) | pendingByte;
        pendingByte = -1;
        // a character outside ASCII can never be a line end; count it as text
        counter.write(unit < 0x80 ? unit : 'x');
    }

    /**
     * Reads to the end of the stream.
     */
    public void readFully() throws IOException
    {
        byte[] buffer = new byte[8192];
        while (read(buffer, 0, buffer.length) != -1)
        {
            // counted while reading
        }
    }

    public int getLineCount()
    {
        if (!modeKnown && headLength > 0)
        {
            // content shorter than a byte order mark
            modeKnown = true;
            for (int i = 0; i < headLength; i++)
            {
                counter.write(head[i] & 0xff);
            }
        }
        return counter.getLineCount();
    }
}
