package com.atlassian.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.ServletUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * The configured site-url wins; without one, a request gives its own scheme, host, port and
 * context, and no request gives the URL guessed from the web server settings.
 */
public class SimpleSiteUrlBuilder implements SiteUrlBuilder {

    public String getSiteUrl() {
        return AppConfig.getsConfig().getSiteURL();
    }

    public String getSiteUrl(HttpServletRequest req) {
        if (req == null || AppConfig.getsConfig().getConfiguredSiteUrl().isDefined()) {
            return getSiteUrl();
        }
        String url = ServletUtils.getBaseUrl(req);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
