// Stand-in for the vendor's plugin framework (com.atlassian.plugin.osgi.container):
// a plain stand-in; no plugins are loaded from jars.
package com.atlassian.plugin.osgi.container;

public interface OsgiContainerManager
{
}
