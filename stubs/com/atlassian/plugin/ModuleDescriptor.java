// Stand-in for the vendor's plugin framework (com.atlassian.plugin):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin;

public interface ModuleDescriptor<T>
{
    /**
     * @return "pluginKey:moduleKey"
     */
    String getCompleteKey();

    String getKey();

    String getName();

    String getDescription();

    T getModule();
}
