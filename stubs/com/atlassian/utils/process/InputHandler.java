// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): writes the
// standard input of a process. The stream is closed by the process runner after process returns.
package com.atlassian.utils.process;

import java.io.OutputStream;

public interface InputHandler
{
    void process(OutputStream input) throws ProcessException;

    void complete() throws ProcessException;

    void setWatchdog(Watchdog watchdog);
}
