package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.crucible.spi.data.UserData;

/**
 * Data of every page: the current user and the site's base url.
 */
public interface GlobalHelper {
    UserData getUser();

    String getBaseUrl();
}
