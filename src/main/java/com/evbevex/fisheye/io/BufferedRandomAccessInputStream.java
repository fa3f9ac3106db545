/*
 * Reads a file through an 8192-byte buffer and tracks the file position of the buffer's first
 * byte. getPosition can therefore report the read point, and seek can move it without file access
 * when the target is already buffered. The read methods refill only once the buffer is used up.
 */
package com.evbevex.fisheye.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered input stream over a file that can also jump to any position.
 */
public class BufferedRandomAccessInputStream extends InputStream
{
    private static final int BUFFER_SIZE = 8192;

    private final RandomAccessFile file;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** file position of buffer[0] */
    private long bufferStart;
    /**
     * Count of valid bytes in buffer; it is 0 after an outside seek or at end of file.
     */
    private int bufferLength;
    private int bufferPos;

    public BufferedRandomAccessInputStream(File file) throws FileNotFoundException
    {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException
    {
        if (bufferPos >= bufferLength && !fill())
        {
            return -1;
        }
        // Masking returns 0 to 255, so a 0xFF byte is not taken for end of stream.
        return buffer[bufferPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (bufferPos >= bufferLength && !fill())
        {
            return -1;
        }
        // Returns only what is left in the buffer without refilling, so a short count is normal;
        // with 100 bytes left and len 4096, it returns 100.
        int n = Math.min(len, bufferLength - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off, n);
        bufferPos += n;
        return n;
    }

    private boolean fill() throws IOException
    {
        // After a seek outside the buffer bufferLength is 0, so reading resumes exactly at the
        // target.
        bufferStart += bufferLength;
        file.seek(bufferStart);
        int n = file.read(buffer, 0, BUFFER_SIZE);
        bufferLength = Math.max(n, 0);
        bufferPos = 0;
        return n > 0;
    }

    /**
     * @return the position of the next byte read
     */
    public long getPosition()
    {
        return bufferStart + bufferPos;
    }

    /**
     * Moves to the given byte position.
     */
    public void seek(long position)
    {
        // The end of the buffered range counts as inside; with bufferStart 8192, length 8192 and
        // position 10000, bufferPos becomes 1808.
        if (position >= bufferStart && position <= bufferStart + bufferLength)
        {
            bufferPos = (int) (position - bufferStart);
        }
        else
        {
            bufferStart = position;
            bufferLength = 0;
            bufferPos = 0;
        }
    }

    public long length() throws IOException
    {
        return file.length();
    }

    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
