// Stand-in for the vendor's web resource framework (com.atlassian.plugin.webresource.assembler):
// plain stand-in, called members only.
package com.atlassian.plugin.webresource.assembler;

import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.ResourceBatchingConfiguration;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

public class DefaultWebResourceAssemblerFactory implements WebResourceAssemblerFactory
{
    /**
     * Every argument is ignored, unlike the library's factory, which builds its assemblers from
     * them.
     */
    public DefaultWebResourceAssemblerFactory(ResourceBatchingConfiguration batchingConfiguration,
                                              WebResourceIntegration webResourceIntegration,
                                              WebResourceUrlProvider webResourceUrlProvider,
                                              PluginResourceLocator pluginResourceLocator)
    {
    }
}
