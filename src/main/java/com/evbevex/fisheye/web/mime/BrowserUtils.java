package com.evbevex.fisheye.web.mime;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells browsers apart by their User-Agent header.
 */
public class BrowserUtils {
    private BrowserUtils() {
    }

    public static boolean isIE(HttpServletRequest request) {
        return isIE(request.getHeader("User-Agent"));
    }

    /**
     * @return true for Internet Explorer: "MSIE" up to version 10, "Trident/" from 11 on
     */
    public static boolean isIE(String userAgent) {
        return userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Trident/"));
    }
}
