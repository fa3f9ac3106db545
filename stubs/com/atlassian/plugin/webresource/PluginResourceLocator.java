// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource;

public interface PluginResourceLocator
{
}
