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

    /**
     * @return the key of the plugin the module belongs to: the part of the complete key before ':'
     */
    default String getPluginKey()
    {
        String completeKey = getCompleteKey();
        int colon = completeKey == null ? -1 : completeKey.indexOf(':');
        return colon < 0 ? null : completeKey.substring(0, colon);
    }

    /**
     * @return the plugin the module belongs to, or null if it has none
     */
    default Plugin getPlugin()
    {
        return null;
    }
}
