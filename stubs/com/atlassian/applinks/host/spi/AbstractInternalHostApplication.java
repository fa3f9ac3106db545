// Stand-in for the vendor's application links library (com.atlassian.applinks.host.spi):
// plain stand-in; the links themselves are kept in memory by core.DefaultApplicationLinkService.
package com.atlassian.applinks.host.spi;

import com.atlassian.plugin.PluginAccessor;

public abstract class AbstractInternalHostApplication implements InternalHostApplication
{
    protected final PluginAccessor pluginAccessor;

    protected AbstractInternalHostApplication(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }
}
