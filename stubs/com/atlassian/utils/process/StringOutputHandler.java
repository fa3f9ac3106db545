// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): collects a whole
// output stream into a string.
package com.atlassian.utils.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StringOutputHandler extends BaseOutputHandler
{
    private final String encoding;
    private volatile String output;

    /**
     * Decodes in the platform's default encoding.
     */
    public StringOutputHandler()
    {
        this(null);
    }

    public StringOutputHandler(String encoding)
    {
        this.encoding = encoding;
    }

    public void process(InputStream input) throws ProcessException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try
        {
            int n;
            while ((n = input.read(buffer)) != -1)
            {
                resetWatchdog();
                bytes.write(buffer, 0, n);
            }
        }
        catch (IOException e)
        {
            throw new ProcessException(e);
        }
        finally
        {
            try
            {
                output = encoding == null ? bytes.toString() : bytes.toString(encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                output = bytes.toString();
            }
        }
    }

    /**
     * @return the text read so far, or null before the stream was processed
     */
    public String getOutput()
    {
        return output;
    }
}
