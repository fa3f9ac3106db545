/*
 * Holds the user and base URL given at construction and returns them as they are; nothing is
 * looked up.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.spi.data.UserData;

public class DefaultGlobalHelper implements GlobalHelper {
    private final UserData user;
    private final String baseUrl;

    public DefaultGlobalHelper(UserData user, String baseUrl) {
        this.user = user;
        this.baseUrl = baseUrl;
    }

    public UserData getUser() {
        return user;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
