// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): told when an
// ExternalProcess starts and when it has finished (also when it failed to start).
package com.atlassian.utils.process;

public interface ProcessMonitor
{
    void onBeforeStart(ExternalProcess process);

    void onAfterFinished(ExternalProcess process);
}
