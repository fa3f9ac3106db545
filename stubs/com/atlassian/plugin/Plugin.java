// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

import java.util.Collection;

public interface Plugin
{
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException;
}
