// Stand-in for the vendor's application links library (its authentication configuration store):
// keeps the registered provider configurations in memory.
package com.atlassian.applinks.core;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultAuthenticationConfigurationManager implements AuthenticationConfigurationManager
{
    private final Map<List<Object>, Map<String, String>> configurations = new ConcurrentHashMap<List<Object>, Map<String, String>>();

    public void registerProvider(ApplicationId id, Class<?> providerClass, Map<String, String> config)
    {
        configurations.put(Arrays.<Object>asList(id, providerClass), config);
    }

    public void unregisterProvider(ApplicationId id, Class<?> providerClass)
    {
        configurations.remove(Arrays.<Object>asList(id, providerClass));
    }

    public Map<String, String> getConfiguration(ApplicationId id, Class<?> providerClass)
    {
        return configurations.get(Arrays.<Object>asList(id, providerClass));
    }
}
