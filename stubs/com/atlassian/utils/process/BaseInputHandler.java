// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): base for input
// handlers, keeping the process watchdog so subclasses can reset it while they write.
package com.atlassian.utils.process;

public abstract class BaseInputHandler implements InputHandler
{
    private volatile Watchdog watchdog;

    public void setWatchdog(Watchdog watchdog)
    {
        this.watchdog = watchdog;
    }

    public void complete() throws ProcessException
    {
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
