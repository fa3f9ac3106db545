// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): writes a fixed
// string to the standard input of a process.
package com.atlassian.utils.process;

import java.io.IOException;
import java.io.OutputStream;

public class StringInputHandler extends BaseInputHandler
{
    private final String encoding;
    private final String content;

    /**
     * Encodes in the platform's default encoding.
     */
    public StringInputHandler(String content)
    {
        this(null, content);
    }

    public StringInputHandler(String encoding, String content)
    {
        this.encoding = encoding;
        this.content = content;
    }

    public void process(OutputStream input) throws ProcessException
    {
        try
        {
            input.write(encoding == null ? content.getBytes() : content.getBytes(encoding));
            input.flush();
        }
        catch (IOException e)
        {
            throw new ProcessException(e);
        }
    }
}
