// Stand-in for the vendor's plugin framework (com.atlassian.plugin.impl):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.impl;

import com.atlassian.plugin.Plugin;

/**
 * A plugin that failed to load; since no plugins are loaded, none exists.
 */
public abstract class UnloadablePlugin implements Plugin
{
    public abstract String getErrorText();
}
