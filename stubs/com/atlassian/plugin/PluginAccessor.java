// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

import java.util.Collection;
import java.util.List;

public interface PluginAccessor
{
    Collection<Plugin> getPlugins();

    <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass);

    <M> List<M> getEnabledModulesByClass(Class<M> moduleClass);

    boolean isPluginEnabled(String pluginKey);

    boolean isPluginModuleEnabled(String completeKey);
}
