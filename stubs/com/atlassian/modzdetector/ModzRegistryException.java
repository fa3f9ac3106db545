// Stand-in for the vendor's modification detector (com.atlassian.modzdetector): the registry of
// shipped file hashes cannot be read.
package com.atlassian.modzdetector;

public class ModzRegistryException extends Exception
{
    public ModzRegistryException(String message)
    {
        super(message);
    }

    public ModzRegistryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
