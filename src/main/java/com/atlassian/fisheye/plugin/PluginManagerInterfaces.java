package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.PluginAccessor;

/**
 * What the application's plugin manager offers beyond plugin access.
 */
public interface PluginManagerInterfaces extends PluginAccessor {
    /**
     * @return whether plugin developers' aids are shown, such as a marker in every web item
     * section (system property atlassian.dev.mode)
     */
    boolean isDevModeEnabled();
}
