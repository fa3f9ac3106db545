package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.AvatarType;

/**
 * Settings of the configuration that components take by injection.
 */
public interface ConfigParameters {

    /**
     * Where user avatars come from (the security section's avatar element).
     */
    AvatarType getAvatarType();

    /**
     * The base URL of the site, without a trailing slash.
     */
    String getSiteURL();

    /**
     * The web context path, "" or starting with "/".
     */
    String getContextPath();
}
