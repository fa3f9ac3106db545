// Stand-in for the vendor's plugin framework (com.atlassian.plugin.event.events):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent
{
    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin)
    {
        this.plugin = plugin;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }
}
