/*
 * Answers each setting by calling AppConfig.getsConfig() on every call; nothing is captured at
 * construction or cached here.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.AvatarType;

/**
 * The settings as the loaded configuration holds them now.
 */
public class DefaultConfigParameters implements ConfigParameters {

    public AvatarType getAvatarType() {
        return AppConfig.getsConfig().getConfig().getSecurity().getAvatar();
    }

    public String getSiteURL() {
        return AppConfig.getsConfig().getSiteURL();
    }

    public String getContextPath() {
        return AppConfig.getsConfig().getContextPath();
    }
}
