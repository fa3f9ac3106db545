/*
 * Publishes the library's default web-resource assembler factory to plugins as a Spring component.
 * Spring injects the batching configuration, integration, URL provider and resource locator. The
 * constructor passes them to the base class, which does all the assembly.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.ResourceBatchingConfiguration;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugin.webresource.assembler.DefaultWebResourceAssemblerFactory;
import com.atlassian.webresource.api.assembler.WebResourceAssemblerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exported under the assembler factory API interface, so plugins resolve that type to this bean.
 */
@AvailableToPlugins(value = {WebResourceAssemblerFactory.class})
@Component
public class FisheyeWebResourceAssemblerFactory extends DefaultWebResourceAssemblerFactory
{
    @Autowired
    public FisheyeWebResourceAssemblerFactory
            (
                    ResourceBatchingConfiguration batchingConfiguration,
                    WebResourceIntegration webResourceIntegration,
                    WebResourceUrlProvider webResourceUrlProvider,
                    PluginResourceLocator pluginResourceLocator)
    {
        // The four collaborators go to the base constructor in its parameter order; this subclass
        // adds only the Spring wiring and the plugin export.
        super(batchingConfiguration, webResourceIntegration, webResourceUrlProvider, pluginResourceLocator);
    }
}
