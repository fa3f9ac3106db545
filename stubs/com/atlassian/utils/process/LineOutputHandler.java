// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): reads an output
// stream line by line in a given encoding and hands each line to processLine, resetting the watchdog
// for every line so a process that keeps producing output is not timed out.
package com.atlassian.utils.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class LineOutputHandler extends BaseOutputHandler
{
    private final String encoding;

    /**
     * Reads in the platform's default encoding.
     */
    protected LineOutputHandler()
    {
        this((String) null);
    }

    protected LineOutputHandler(String encoding)
    {
        this.encoding = encoding;
    }

    protected LineOutputHandler(Charset encoding)
    {
        this(encoding == null ? null : encoding.name());
    }

    /**
     * @return the encoding name, or null for the platform default
     */
    public String getEncoding()
    {
        return encoding;
    }

    public void process(InputStream output) throws ProcessException
    {
        final BufferedReader reader;
        try
        {
            reader = new BufferedReader(encoding == null ? new InputStreamReader(output) : new InputStreamReader(output, encoding));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ProcessException(e);
        }
        process(new LineReadable()
        {
            public String readLine() throws IOException
            {
                return reader.readLine();
            }

            public void close() throws IOException
            {
                reader.close();
            }
        });
    }

    /**
     * Feeds every line of the reader to processLine, numbering lines from 0, and closes the reader.
     * Checked exceptions from processLine end the reading and come back as ProcessException;
     * runtime exceptions pass through unchanged.
     */
    protected void process(LineReadable reader) throws ProcessException
    {
        int lineNum = 0;
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                resetWatchdog();
                processLine(lineNum++, line);
            }
            processInputEnd(lineNum);
        }
        catch (ProcessException e)
        {
            endByException(lineNum);
            throw e;
        }
        catch (RuntimeException e)
        {
            endByException(lineNum);
            throw e;
        }
        catch (Exception e)
        {
            endByException(lineNum);
            throw new ProcessException(e);
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                // the stream is finished with either way
            }
        }
    }

    protected abstract void processLine(int lineNum, String line) throws Exception;

    /**
     * Called once all lines have been read, with their number.
     */
    protected void processInputEnd(int lineCount) throws Exception
    {
    }

    /**
     * Called instead of processInputEnd when reading or processing a line failed.
     */
    protected void processEndByException(int lineCount) throws Exception
    {
    }

    private void endByException(int lineCount) throws ProcessException
    {
        try
        {
            processEndByException(lineCount);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ProcessException(e);
        }
    }
}
