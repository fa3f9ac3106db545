package com.evbevex.fisheye.io;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IndexedLineReader} over lines held in memory; each element is one line, as readline
 * returns it.
 */
public class StringIndexedLineReader extends IndexedLineReader
{
    private final List<String> lines;
    private final StringBuilder text = new StringBuilder();
    private int next;

    public StringIndexedLineReader(List<String> lines)
    {
        this.lines = new ArrayList<String>(lines);
        for (String line : this.lines)
        {
            text.append(line);
        }
    }

    public String readline()
    {
        return next < lines.size() ? lines.get(next++) : null;
    }

    public int getLineNumber()
    {
        return next;
    }

    public void scanRestOfFile()
    {
        // all lines are known from the start
    }

    public CharSequence getCharSequence()
    {
        return text;
    }

    public void dispose()
    {
        // nothing held outside memory
    }
}
