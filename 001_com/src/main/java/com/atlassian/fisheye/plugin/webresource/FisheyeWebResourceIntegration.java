package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceBatchingStateCounter;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.cdn.CDNStrategy;
import com.atlassian.sal.api.message.I18nResolver;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.web.ServletUtils;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fisheye implementation of WebResourceIntegration.
 */
@Component("webResourceIntegration")
@AvailableToPlugins(value = { WebResourceIntegration.class })
public class FisheyeWebResourceIntegration implements WebResourceIntegration {
    // Collaborators are fixed at construction and only handed back by the getters below.
    private final PluginAccessor pluginAccessor;
    private final PluginEventManager pluginEventManager;
    private final WebResourceBatchingStateCounter webResourceBatchingStateCounter;
    // Per-thread cache returned by getRequestCache()
    private ThreadLocal<Map> requestCache = new ThreadLocal<>();
    private I18nResolver i18nResolver;

    @Autowired
    public FisheyeWebResourceIntegration(final PluginAccessor pluginAccessor,
                                         final PluginEventManager pluginEventManager,
                                         final WebResourceBatchingStateCounter webResourceBatchingStateCounter,
                                         final I18nResolver i18nResolver) {
        this.pluginAccessor = pluginAccessor;
        this.pluginEventManager = pluginEventManager;
        this.webResourceBatchingStateCounter = webResourceBatchingStateCounter;
        this.i18nResolver = i18nResolver;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public PluginEventManager getPluginEventManager() {
        return pluginEventManager;
    }

    // Creates one map per thread on first use; later calls on the same thread return that same
    // map.
    public Map getRequestCache() {
        Map map = requestCache.get();
        if (map == null) {
            map = new HashMap();
            requestCache.set(map);
        }
        return map;
    }

    // Renders the batching counter as a decimal string, e.g. 42 becomes "42"; getSuperBatchVersion
    // returns the same value.
    public String getSystemCounter() {
        return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
    }

    public String getSystemBuildNumber() {
        return FisheyeVersionInfo.BUILD_NUMBER;
    }

    public String getHostApplicationVersion() {
        return FisheyeVersionInfo.RELEASE_NUM;
    }
    
    // Static, so these are shared by every instance; each thread sees only what setContextPath
    // stored on that thread.
    private static ThreadLocal<String> contextPathThreadLocal = new ThreadLocal<String>();
    private static ThreadLocal<String> absoluteBaseUrlThreadLocal = new ThreadLocal<String>();

    /**
     * Stores the request's context path and absolute base URL for the current thread.
     */
    public static void setContextPath(HttpServletRequest request)
    {
        // Both values must be set on this thread before getBaseUrl runs, or getBaseUrl falls back
        // to the configured site URL.
        contextPathThreadLocal.set(request.getContextPath());
        absoluteBaseUrlThreadLocal.set(ServletUtils.getBaseUrl(request));
    }

    @Override
    public String getBaseUrl() {
        return getBaseUrl(UrlMode.AUTO);
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // RELATIVE and AUTO both give the context path and ABSOLUTE gives the full base URL. Any
        // other mode throws AssertionError.
        switch (urlMode) {
            case RELATIVE:
            case AUTO:
                return useSiteUrlWhenNull(contextPathThreadLocal.get());
            case ABSOLUTE:
                return useSiteUrlWhenNull(absoluteBaseUrlThreadLocal.get());
            default:
                throw new AssertionError("Unsupported URLMode: " + urlMode);
        }
    }

    public String getSuperBatchVersion() {
        return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
    }

    // Returns only the language code of the default locale, e.g. en_US gives "en".
    public String getStaticResourceLocale() {
        return getLocale().getLanguage();
    }

    public String getI18nStateHash() {
        return null; // not localized yet.
    }

    // Names a "webresources" subdirectory of the application temp dir; nothing is created on disk
    // here.
    public File getTemporaryDirectory() {
        return new File(AppConfig.getTempDir(), "webresources");
    }

    // A new strategy on every call; CDN is reported unsupported and URLs pass through unchanged.
    public CDNStrategy getCDNStrategy() {
        return new CDNStrategy()
        {
            public boolean supportsCdn()
            {
                return false;
            }

            public String transformRelativeUrl(String url)
            {
                return url;
            }
        };
    }

    public Locale getLocale() {
        // TODO: we don't localize (yet)
        return Locale.getDefault();
    }

    public Iterable<Locale> getSupportedLocales() {
        // TODO: FE doesn't support l18n (yet)
        return ImmutableList.of(Locale.ENGLISH);
    }

    public String getI18nRawText(Locale locale, String key) {
        return i18nResolver.getRawText(key);
    }

    public String getI18nText(Locale locale, String key) {
        return i18nResolver.getText(locale, key);
    }

    // Empty sets allow no legacy condition or transform keys.
    public Set<String> allowedCondition1Keys() {
        return Collections.emptySet();
    }

    public Set<String> allowedTransform1Keys() {
        return Collections.emptySet();
    }

    public boolean forbidCondition1AndTransformer1() {
        return false;
    }

    // A null value means setContextPath has not run on this thread, so the site URL from global
    // config is used instead.
    private static String useSiteUrlWhenNull(final String baseUrl) {
        if (baseUrl == null) {
            return AppConfig.getsConfig().getSiteURL();
        }
        return baseUrl;
    }
}
