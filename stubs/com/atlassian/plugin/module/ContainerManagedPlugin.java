// Stand-in for the vendor's plugin framework (com.atlassian.plugin.module):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.module;

import com.atlassian.plugin.Plugin;

public interface ContainerManagedPlugin extends Plugin
{
    ContainerAccessor getContainerAccessor();
}
