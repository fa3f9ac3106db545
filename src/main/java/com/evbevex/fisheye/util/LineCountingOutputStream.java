package com.evbevex.fisheye.util;

import java.io.OutputStream;

/**
 * An output stream that only counts the lines written to it: "\n", "\r\n" and a lone "\r" each end
 * a line, and text after the last line end counts as one more line. Empty content has 0 lines.
 */
public class LineCountingOutputStream extends OutputStream implements DuplicatingOutputStream.Client
{
    private int terminators;
    private boolean afterCr;
    private boolean pendingText;

    @Override
    public void write(int b)
    {
        if (b == '\n')
        {
            if (!afterCr)
            {
                terminators++;
            }
            afterCr = false;
            pendingText = false;
        }
        else if (b == '\r')
        {
            terminators++;
            afterCr = true;
            pendingText = false;
        }
        else
        {
            afterCr = false;
            pendingText = true;
        }
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        for (int i = off; i < off + len; i++)
        {
            write(b[i]);
        }
    }

    public int getLineCount()
    {
        return terminators + (pendingText ? 1 : 0);
    }
}
