// Stand-in for the vendor's application links library (com.atlassian.applinks.api):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.api;

import java.net.URI;

public interface ApplicationLink
{
    ApplicationId getId();

    String getName();

    URI getDisplayUrl();

    URI getRpcUrl();

    Object getProperty(String key);

    Object putProperty(String key, Object value);

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<?> providerClass);
}
