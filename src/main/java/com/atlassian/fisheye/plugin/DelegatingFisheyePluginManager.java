/*
 * Tracks only whether the plugin system is running. Spring context refresh and close events flip a
 * flag under the object's lock and log the change, so a repeated refresh or close logs nothing.
 * Every plugin and module query answers empty or false, and dev mode is read from a system
 * property on each call.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.manager.PluginPersistentStateStore;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.osgi.container.OsgiPersistentCache;
import com.evbevex.fisheye.logging.Logs;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The application's plugin manager, started when the application context has been refreshed and
 * stopped when it closes. It loads no plugins from jars, so the manager holds no plugins and no
 * modules.
 */
public class DelegatingFisheyePluginManager implements PluginManagerInterfaces {
    /** null for every plugin */
    private List<String> pluginNamesToInclude;
    private boolean started;

    public DelegatingFisheyePluginManager(PluginPersistentStateStore store, ModuleDescriptorFactory moduleDescriptorFactory,
                                          PluginEventManager pluginEventManager,
                                          FisheyePluginDirectoryConfiguration directoryConfiguration,
                                          OsgiPersistentCache osgiCache, OsgiContainerManager osgiContainerManager) {
    }

    /**
     * Limits the plugins loaded at start to those named.
     */
    public void setPluginNamesToInclude(String[] names) {
        // Arrays.asList wraps the given array rather than copying it; the names are read only for
        // the start-up log message.
        this.pluginNamesToInclude = Arrays.asList(names);
    }

    public synchronized void onContextRefreshedEvent(ContextRefreshedEvent event) {
        // A context can be refreshed more than once, and only the first refresh after a stop logs.
        if (!started) {
            started = true;
            Logs.APP_LOG.info("Plugin system started, no plugins loaded"
                    + (pluginNamesToInclude == null ? "" : " (limited to " + pluginNamesToInclude + ")"));
        }
    }

    public synchronized void onContextClosedEvent(ContextClosedEvent event) {
        if (started) {
            started = false;
            Logs.APP_LOG.info("Plugin system stopped");
        }
    }

    public boolean isDevModeEnabled() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; any
        // other value, or no value, gives false.
        return Boolean.getBoolean("atlassian.dev.mode");
    }

    public Collection<Plugin> getPlugins() {
        // These are immutable empty results because no plugin is loaded, so callers must not add
        // to them.
        return Collections.emptyList();
    }

    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        return Collections.emptyList();
    }

    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        return Collections.emptyList();
    }

    public boolean isPluginEnabled(String pluginKey) {
        return false;
    }

    public boolean isPluginModuleEnabled(String completeKey) {
        return false;
    }
}
