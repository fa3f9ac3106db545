// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process), not served by any
// Maven registry: a failure while running an external process or handling its streams.
package com.atlassian.utils.process;

public class ProcessException extends Exception
{
    private final int exitCode;

    /**
     * A process that ended with a non-zero exit code.
     */
    public ProcessException(String message, int exitCode)
    {
        super(message);
        this.exitCode = exitCode;
    }

    /**
     * @return the exit code of the failed process, 0 when the failure was not an exit code
     */
    public int getExitCode()
    {
        return exitCode;
    }

    public ProcessException(String message)
    {
        super(message);
        this.exitCode = 0;
    }

    public ProcessException(Throwable cause)
    {
        super(cause);
        this.exitCode = 0;
    }

    public ProcessException(String message, Throwable cause)
    {
        super(message, cause);
        this.exitCode = 0;
    }
}
