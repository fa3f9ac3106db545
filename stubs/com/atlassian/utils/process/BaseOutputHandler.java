// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): base for output
// handlers, keeping the process watchdog so subclasses can reset it while they work.
package com.atlassian.utils.process;

public abstract class BaseOutputHandler implements OutputHandler
{
    private volatile Watchdog watchdog;

    public void setWatchdog(Watchdog watchdog)
    {
        this.watchdog = watchdog;
    }

    public void complete() throws ProcessException
    {
    }

    /**
     * Stops the process whose output this handler reads, e.g. once it has read all it needs.
     */
    protected void cancelProcess()
    {
        Watchdog w = watchdog;
        if (w != null)
        {
            w.cancel();
        }
    }

    protected void resetWatchdog()
    {
        Watchdog w = watchdog;
        if (w != null)
        {
            w.resetWatchdog();
        }
    }
}
