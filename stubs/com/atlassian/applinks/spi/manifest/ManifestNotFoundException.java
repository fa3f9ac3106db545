// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.manifest):
// plain stand-in, no links are configured.
package com.atlassian.applinks.spi.manifest;

public class ManifestNotFoundException extends Exception
{
    public ManifestNotFoundException(String message)
    {
        super(message);
    }
}
