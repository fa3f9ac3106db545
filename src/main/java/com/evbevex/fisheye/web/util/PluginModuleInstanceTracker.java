package com.evbevex.fisheye.web.util;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;

import java.util.List;

/**
 * Follows the module of the given type that the enabled plugins provide: looked up when first
 * asked for, and again after any plugin is enabled, disabled, upgraded or removed.
 */
public class PluginModuleInstanceTracker<T> {
    private final PluginAccessor pluginAccessor;
    private final Class<T> moduleClass;
    private volatile T module;

    public PluginModuleInstanceTracker(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager, Class<T> moduleClass) {
        this.pluginAccessor = pluginAccessor;
        this.moduleClass = moduleClass;
        pluginEventManager.register(this);
    }

    /**
     * @return the first enabled module of the type, or null if no plugin provides one
     */
    public T getModule() {
        T current = module;
        if (current == null) {
            List<T> modules = pluginAccessor.getEnabledModulesByClass(moduleClass);
            current = modules.isEmpty() ? null : modules.get(0);
            module = current;
        }
        return current;
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        module = null;
    }

    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent event) {
        module = null;
    }

    @PluginEventListener
    public void onPluginRefreshed(PluginRefreshedEvent event) {
        module = null;
    }

    @PluginEventListener
    public void onPluginUpgraded(PluginUpgradedEvent event) {
        module = null;
    }

    @PluginEventListener
    public void onPluginUninstalled(PluginUninstalledEvent event) {
        module = null;
    }
}
