// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): copies an output
// stream unchanged to another stream (which it does not close).
package com.atlassian.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyOutputHandler extends BaseOutputHandler
{
    private final OutputStream dest;

    public CopyOutputHandler(OutputStream dest)
    {
        this.dest = dest;
    }

    public void process(InputStream output) throws ProcessException
    {
        byte[] buffer = new byte[8192];
        try
        {
            int n;
            while ((n = output.read(buffer)) != -1)
            {
                resetWatchdog();
                dest.write(buffer, 0, n);
            }
            dest.flush();
        }
        catch (IOException e)
        {
            throw new ProcessException(e);
        }
    }
}
