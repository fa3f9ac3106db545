// Stand-in for the vendor's licence library (com.atlassian.extras): a licence that cannot be read or
// does not allow what was asked. This stand-in library accepts no licence key at all.
package com.atlassian.extras.common;

public class LicenseException extends RuntimeException
{
    public LicenseException(String message)
    {
        super(message);
    }

    public LicenseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LicenseException(Throwable cause)
    {
        super(cause);
    }
}
