package com.atlassian.fecru.utils;

import javax.servlet.http.HttpServletResponse;

/**
 * Response header helpers.
 */
public class HttpUtils {
    public static final long ONE_HOUR_MILLIS = 60L * 60 * 1000;

    private HttpUtils() {
    }

    /**
     * Lets clients and proxies cache the response for the given time.
     *
     * @param expiresMillis how long, in milliseconds, the response stays fresh
     */
    public static void addCacheHeaders(HttpServletResponse response, long expiresMillis) {
        response.setDateHeader("Expires", System.currentTimeMillis() + expiresMillis);
        response.setHeader("Cache-Control", "max-age=" + expiresMillis / 1000);
        // undo the no-cache a filter may have set before
        response.setHeader("Pragma", "");
    }

    public static void addCacheHeadersOneHour(HttpServletResponse response) {
        addCacheHeaders(response, ONE_HOUR_MILLIS);
    }
}
