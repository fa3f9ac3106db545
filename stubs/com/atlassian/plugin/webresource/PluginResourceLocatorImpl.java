// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;

/**
 * Finds the resources of the enabled plugins; no plugins are loaded.
 */
public class PluginResourceLocatorImpl implements PluginResourceLocator
{
    private final PluginAccessor pluginAccessor;

    public PluginResourceLocatorImpl(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }
}
