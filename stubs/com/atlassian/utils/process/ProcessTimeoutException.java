// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): recorded by
// ExternalProcess when a process is stopped because its timeout expired.
package com.atlassian.utils.process;

public class ProcessTimeoutException extends ProcessException
{
    public ProcessTimeoutException(String message)
    {
        super(message);
    }
}
