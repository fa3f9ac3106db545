package com.evbevex.fisheye.web.admin.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.AdminConfig;

import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import java.util.Base64;

/**
 * HTTP basic authentication as the administrator: user name "admin" and the administration
 * password, so scripts can call admin pages.
 */
public class AdminBasicAuth {
    public static final String ADMIN_USERNAME = "admin";

    private AdminBasicAuth() {
    }

    /**
     * @return true if the request carries basic credentials of the administrator
     */
    public static boolean checkRequest(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0 || !ADMIN_USERNAME.equals(decoded.substring(0, colon))) {
            return false;
        }
        AdminConfig adminConfig = AppConfig.getsConfig().getAdminConfig();
        return adminConfig.isAdminEnabled() && adminConfig.verifyAdminPassword(decoded.substring(colon + 1));
    }
}
