// Stand-in for the vendor's shared access layer (com.atlassian.sal.api.net): called members only.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ResponseException(Throwable cause)
    {
        super(cause);
    }
}
