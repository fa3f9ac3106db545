// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): consumes one
// output stream (stdout or stderr) of a process.
package com.atlassian.utils.process;

import java.io.InputStream;

public interface OutputHandler
{
    /**
     * Reads the stream until its end.
     */
    void process(InputStream output) throws ProcessException;

    /**
     * Called once the process has finished and its streams are drained.
     */
    void complete() throws ProcessException;

    void setWatchdog(Watchdog watchdog);
}
