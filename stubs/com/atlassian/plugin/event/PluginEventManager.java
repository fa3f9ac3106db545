// Stand-in for the vendor's plugin framework (com.atlassian.plugin.event):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.event;

public interface PluginEventManager
{
    /**
     * Registers an object whose @PluginEventListener methods receive plugin framework events.
     */
    void register(Object listener);
}
