// Stand-in for the vendor's plugin framework (com.atlassian.plugin.manager):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.manager;

public interface PluginPersistentStateStore
{
}
