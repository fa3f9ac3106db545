/*
 * Connects the application to the web-resource library's integration interface: plugin access, a
 * per-thread request cache, counters for cache busting, base URLs, a temp directory, and fixed CDN
 * and i18n answers. Request-specific URLs come from static thread-locals that setContextPath fills
 * from the servlet request. getBaseUrl reads them on the same thread and falls back to the
 * configured site URL when they were never set. Translation methods return the key, and the locale
 * is the JVM default.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceBatchingStateCounter;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.cdn.CDNStrategy;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.ServletUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("webResourceIntegration")
@AvailableToPlugins({WebResourceIntegration.class})
public class FisheyeWebResourceIntegration implements WebResourceIntegration
{

    private PluginAccessor pluginAccessor;

    private final WebResourceBatchingStateCounter webResourceBatchingStateCounter;

    // Holds one map per thread, created on first use by getRequestCache; later calls on that
    // thread get the same map.
    private ThreadLocal<Map> requestCache = new ThreadLocal<Map>();

    // Static, so all instances share them; each keeps what the last setContextPath call on this
    // thread stored.
    private static ThreadLocal<String> contextPathThreadLocal = new ThreadLocal<String>();
    private static ThreadLocal<String> absoluteBaseUrlThreadLocal = new ThreadLocal<String>();

    @Autowired
    public FisheyeWebResourceIntegration
            (
                    PluginAccessor pluginAccessor,
                    WebResourceBatchingStateCounter webResourceBatchingStateCounter
            )
    {
        this.pluginAccessor = pluginAccessor;
        this.webResourceBatchingStateCounter = webResourceBatchingStateCounter;
    }

    public PluginAccessor getPluginAccessor()
    {
        return pluginAccessor;
    }

    public Map getRequestCache()
    {
        Map map = requestCache.get();
        if (map == null)
        {
            map = new HashMap();
            requestCache.set(map);
        }
        return map;
    }

    public String getSystemCounter()
    {
        // This and getSuperBatchVersion return the same batching state counter, so a change to
        // that counter changes both values.
        return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
    }

    public String getSystemBuildNumber()
    {
        return "20140806120101";
    }

    // Must run on the request's thread before getBaseUrl for the URLs to match that request; a
    // null request throws NullPointerException.
    public static void setContextPath(HttpServletRequest httpServletRequest)
    {
        contextPathThreadLocal.set(httpServletRequest.getContextPath());
        absoluteBaseUrlThreadLocal.set(ServletUtils.getBaseUrl(httpServletRequest));
    }

    public String getBaseUrl()
    {
        return getBaseUrl(UrlMode.AUTO);
    }

    // For a context path "/fecru", RELATIVE and AUTO give "/fecru" and ABSOLUTE gives the servlet
    // base URL; if setContextPath never ran on this thread, every mode gives the site URL.
    public String getBaseUrl(UrlMode urlMode)
    {
        switch (urlMode)
        {
            case ABSOLUTE:
                return useSiteUrlWhenNull(absoluteBaseUrlThreadLocal.get());
            case RELATIVE:
            case AUTO:
                return useSiteUrlWhenNull(contextPathThreadLocal.get());
            default:
                // Reached only by a UrlMode constant not listed above.
                throw new AssertionError("Unsupported URLMode: " + urlMode);
        }
    }

    public String getSuperBatchVersion()
    {
        return Long.toString(webResourceBatchingStateCounter.getBatchingStateCounter());
    }

    public String getStaticResourceLocale()
    {
        return null;
    }

    public File getTemporaryDirectory()
    {
        return new File(AppConfig.getTempDir(), "webresources");
    }

    public CDNStrategy getCDNStrategy()
    {
        // Returns a new strategy on each call; it reports no CDN support and passes relative URLs
        // through unchanged.
        return new CDNStrategy()
        {
            public boolean supportsCdn()
            {
                return false;
            }

            public String transformRelativeUrl(final String relativeUrl)
            {
                return relativeUrl;
            }
        };
    }

    @Override
    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    public String getI18nRawText(Locale locale, String key)
    {
        return key;
    }

    public String getI18nText(Locale locale, String key)
    {
        return key;
    }

    private static String useSiteUrlWhenNull(String baseUrl)
    {
        if (baseUrl == null)
        {
            baseUrl = AppConfig.getsConfig().getSiteURL();
        }
        return baseUrl;
    }

    private static String trimTrailingSlash(String baseUrl)
    {
        if (baseUrl.endsWith("/"))
        {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

}
