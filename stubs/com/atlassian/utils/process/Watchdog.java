// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): the timer that
// stops a process that makes no progress. Handlers reset it while they are busy.
package com.atlassian.utils.process;

public interface Watchdog
{
    /**
     * Restarts the timeout: the process gets a full timeout period from now.
     */
    void resetWatchdog();

    /**
     * Stops the process.
     */
    void cancel();
}
