// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.manifest):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.manifest;

public class ManifestNotFoundException extends Exception
{
    public ManifestNotFoundException(String message)
    {
        super(message);
    }
}
