/*
 * Exposes the web-resource library's standard URL provider to plugins as a Spring component, with
 * no behaviour of its own.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.plugin.webresource.WebResourceUrlProviderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Exported under the provider interface, so plugins that look up a WebResourceUrlProvider receive
 * this bean.
 */
@AvailableToPlugins(WebResourceUrlProvider.class)
@Component
public class FishEyeWebResourceUrlProvider extends WebResourceUrlProviderImpl
{
    @Autowired
    public FishEyeWebResourceUrlProvider(WebResourceIntegration webResourceIntegration)
    {
        super(webResourceIntegration);
    }
}
