// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): a source of text
// lines for LineOutputHandler.
package com.atlassian.utils.process;

import java.io.Closeable;
import java.io.IOException;

public interface LineReadable extends Closeable
{
    /**
     * @return the next line without its terminator, or null at the end of input
     */
    String readLine() throws IOException;
}
