package com.evbevex.fisheye.io;

import com.evbevex.fisheye.util.Disposable;

import java.io.IOException;

/**
 * The lines of a text, read one after the other, with the whole text available once it has been
 * scanned. Lines are returned with their line terminators. Dispose releases what the reader holds.
 */
public abstract class IndexedLineReader implements Disposable
{
    /**
     * @return the next line including its terminator ("\n", "\r\n" or "\r"; none for a last line
     *         without one), or null at the end
     */
    public abstract String readline() throws IOException;

    /**
     * @return how many lines readline has returned so far
     */
    public abstract int getLineNumber();

    /**
     * Reads the rest of the text, so that the whole of it is known; the readline position does not
     * change.
     */
    public abstract void scanRestOfFile() throws IOException;

    /**
     * @return the text scanned so far (all of it after scanRestOfFile)
     */
    public abstract CharSequence getCharSequence();

    /**
     * @return whether the scanned text ends with a line terminator (true for an empty text)
     */
    public boolean isEolTerminated()
    {
        CharSequence text = getCharSequence();
        int n = text.length();
        return n == 0 || text.charAt(n - 1) == '\n' || text.charAt(n - 1) == '\r';
    }
}
