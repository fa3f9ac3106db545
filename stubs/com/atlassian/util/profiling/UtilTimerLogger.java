// Stand-in for the vendor's profiling library (com.atlassian.util.profiling): receives the timing
// report of each profiled request.
package com.atlassian.util.profiling;

public interface UtilTimerLogger
{
    void log(String profilerOutput);
}
