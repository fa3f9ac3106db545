// Stand-in for the vendor's application links library (com.atlassian.applinks.spi.auth):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.spi.auth;

import com.atlassian.applinks.api.ApplicationId;

import java.util.Map;

public interface AuthenticationConfigurationManager
{
    void registerProvider(ApplicationId id, Class<?> providerClass, Map<String, String> config);

    void unregisterProvider(ApplicationId id, Class<?> providerClass);

    /**
     * @return the configuration registered for the provider, or null
     */
    Map<String, String> getConfiguration(ApplicationId id, Class<?> providerClass);
}
