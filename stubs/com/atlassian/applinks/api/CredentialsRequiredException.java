// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * The user must authorise this application at the linked one before a request can be made.
 */
public class CredentialsRequiredException extends Exception
{
    private final ApplicationLinkRequestFactory requestFactory;

    public CredentialsRequiredException(ApplicationLinkRequestFactory requestFactory, String message)
    {
        super(message);
        this.requestFactory = requestFactory;
    }

    public URI getAuthorisationURI()
    {
        return requestFactory.getAuthorisationURI();
    }

    public URI getAuthorisationURI(URI callback)
    {
        return requestFactory.getAuthorisationURI(callback);
    }
}
