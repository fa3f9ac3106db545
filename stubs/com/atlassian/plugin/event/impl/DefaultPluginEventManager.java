// Stand-in for the vendor's plugin framework (com.atlassian.plugin.event.impl): no plugins are
// loaded, so no plugin framework event is ever published to the registered listeners.
package com.atlassian.plugin.event.impl;

import com.atlassian.plugin.event.PluginEventManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultPluginEventManager implements PluginEventManager
{
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener)
    {
        listeners.add(listener);
    }
}
