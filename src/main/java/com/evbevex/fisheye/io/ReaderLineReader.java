package com.evbevex.fisheye.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the lines of a character stream, splitting them as the mode says; lines can be pushed back,
 * and the line pushed back last is read first.
 */
public class ReaderLineReader implements LineReader
{
    private final Mode mode;
    private final Reader in;
    private final Deque<String> pushedBack = new ArrayDeque<String>();
    /** a character read ahead while looking for "\r\n", or -2 for none */
    private int lookahead = -2;

    public ReaderLineReader(Mode mode, Reader in)
    {
        this.mode = mode;
        this.in = in;
    }

    public String readLine() throws IOException
    {
        if (!pushedBack.isEmpty())
        {
            return pushedBack.pop();
        }
        StringBuilder line = new StringBuilder();
        int c = next();
        if (c == -1)
        {
            return null;
        }
        while (c != -1)
        {
            if (c == '\n')
            {
                break;
            }
            if (c == '\r')
            {
                int d = next();
                if (d == '\n')
                {
                    break;
                }
                if (mode == Mode.MODE_MIXED)
                {
                    lookahead = d;
                    break;
                }
                line.append('\r');
                c = d;
                continue;
            }
            line.append((char) c);
            c = next();
        }
        return line.toString();
    }

    private int next() throws IOException
    {
        if (lookahead != -2)
        {
            int c = lookahead;
            lookahead = -2;
            return c;
        }
        return in.read();
    }

    /**
     * Makes the line the next one readLine returns.
     */
    public void pushLineBack(String line)
    {
        pushedBack.push(line);
    }

    public void close() throws IOException
    {
        in.close();
    }
}
