// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.link):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.link;

public class ReciprocalActionException extends Exception
{
    public ReciprocalActionException(String message)
    {
        super(message);
    }
}
