// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

public interface ApplicationLinkRequestFactory
{
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;

    /**
     * @return where the user authorises this application at the linked one
     */
    URI getAuthorisationURI();

    /**
     * @return where the user authorises this application, returning to the given callback after
     */
    URI getAuthorisationURI(URI callback);
}
