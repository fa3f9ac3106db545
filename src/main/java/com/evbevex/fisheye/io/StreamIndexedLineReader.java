package com.evbevex.fisheye.io;

import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IndexedLineReader} over a character stream (a UTF-16LE temporary copy of a file
 * revision, or a file of UTF-8 text), read as far as needed. The text read is kept, so lines found
 * ahead by scanRestOfFile are still returned in order. Dispose closes the stream.
 */
public class StreamIndexedLineReader extends IndexedLineReader
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PushbackReader in;
    private final String debugName;
    private final StringBuilder text = new StringBuilder();
    /** start offset in text of every line found so far */
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    private boolean atEnd;
    private int next;

    public StreamIndexedLineReader(Utf16ERandomAccessIoStream in)
    {
        this(in, null);
    }

    /**
     * @param debugName names the content in log messages
     */
    public StreamIndexedLineReader(Utf16ERandomAccessIoStream in, String debugName)
    {
        this(new BufferedReader(in), debugName);
    }

    /**
     * Reads a file of UTF-8 text.
     */
    public StreamIndexedLineReader(File file) throws IOException
    {
        this(new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8)), file.getPath());
    }

    private StreamIndexedLineReader(Reader in, String debugName)
    {
        this.in = new PushbackReader(in, 1);
        this.debugName = debugName;
    }

    /**
     * Reads one more line into the text.
     *
     * @return false at the end of the stream
     */
    private boolean scanLine() throws IOException
    {
        if (atEnd)
        {
            return false;
        }
        int start = text.length();
        int c;
        while ((c = in.read()) != -1)
        {
            text.append((char) c);
            if (c == '\n')
            {
                break;
            }
            if (c == '\r')
            {
                int d = in.read();
                if (d == '\n')
                {
                    text.append('\n');
                }
                else if (d != -1)
                {
                    in.unread(d);
                }
                break;
            }
        }
        if (c == -1)
        {
            atEnd = true;
        }
        if (text.length() > start)
        {
            lineStarts.add(start);
            return true;
        }
        return false;
    }

    public String readline() throws IOException
    {
        if (next >= lineStarts.size() && !scanLine())
        {
            return null;
        }
        int start = lineStarts.get(next);
        int end = next + 1 < lineStarts.size() ? lineStarts.get(next + 1) : text.length();
        next++;
        return text.substring(start, end);
    }

    public int getLineNumber()
    {
        return next;
    }

    public void scanRestOfFile() throws IOException
    {
        while (scanLine())
        {
            // each line is kept in text
        }
    }

    public CharSequence getCharSequence()
    {
        return text;
    }

    public void dispose()
    {
        try
        {
            in.close();
        }
        catch (IOException e)
        {
            Logs.APP_LOG.debug("Error closing " + (debugName == null ? "line reader" : debugName), e);
        }
    }
}
