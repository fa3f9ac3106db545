/*
 * Tells the web-resource library how to batch resources. The super-batch module list holds one
 * key, the AUI ajs module. A private helper judges batching from the dev-mode system property and
 * the current request's user agent.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.webresource.DefaultResourceBatchingConfiguration;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.mime.BrowserUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Batching configuration for Fisheye: super batching is disabled and context batching is enabled.
 */
@Component
public class FisheyeResourceBatchingConfiguration extends DefaultResourceBatchingConfiguration
{
    private static final String AUI_PLUGIN_KEY = "com.atlassian.auiplugin";
    private static final String AJS_MODULE_KEY = AUI_PLUGIN_KEY + ":ajs";
    /**
     * Built as an immutable list, so callers of getSuperBatchModuleCompleteKeys cannot change it.
     */
    private static final List<String> SUPER_BATCH_MODULES =
            ImmutableList.<String>builder().add(AJS_MODULE_KEY).build();

    @Override
    public List<String> getSuperBatchModuleCompleteKeys()
    {
        return SUPER_BATCH_MODULES;
    }

    @Override
    public boolean isSuperBatchingEnabled()
    {
        return false;
    }

    @Override
    public boolean isContextBatchingEnabled()
    {
        return true;
    }

    // batch outside dev mode, or in dev mode when the client is Internet Explorer
    private boolean shouldBatch()
    {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
        // an unset or other value counts as not in dev mode.
        return !Boolean.getBoolean("atlassian.dev.mode") || userAgentRequiresBatching(TotalityFilter.getRequest());
    }

    private boolean userAgentRequiresBatching(HttpServletRequest req)
    {
        // With no current request, for example off a request thread, this is false, so dev mode
        // then means no batching.
        return req != null && BrowserUtils.isIE(req.getHeader("user-agent"));
    }
}
