package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.AppConfig;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.stereotype.Component;

/**
 * Keeps redirects (after a login, say) inside this application, so a crafted link cannot send a
 * user to another site.
 */
@Component("safeRedirectChecker")
public class SafeRedirectChecker {

    /**
     * @return true for a path on this server ("/..." but not "//host/...") or an http(s) url on
     *         the configured site (same scheme, host and port)
     */
    public boolean canRedirectTo(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        URI target;
        try {
            target = new URI(url.trim());
        } catch (URISyntaxException e) {
            return false;
        }
        if (!target.isAbsolute()) {
            return target.getRawAuthority() == null && url.trim().startsWith("/") && !url.trim().startsWith("//");
        }
        if (!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) {
            return false;
        }
        String siteUrl = AppConfig.getsConfig().getSiteURL();
        if (siteUrl == null) {
            return false;
        }
        try {
            URI site = new URI(siteUrl);
            return target.getScheme().equalsIgnoreCase(site.getScheme())
                    && target.getHost() != null && target.getHost().equalsIgnoreCase(site.getHost())
                    && port(target) == port(site);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
