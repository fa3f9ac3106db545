package com.atlassian.crucible.migration.item;

import com.atlassian.fisheye.plugin.DelegatingFisheyePluginManager;
import com.atlassian.fisheye.plugin.FisheyePluginDirectoryConfiguration;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.manager.PluginPersistentStateStore;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.osgi.container.OsgiPersistentCache;
import com.evbevex.crucible.hibernate.HibernateUtil;

/**
 * Fisheye plugin manager used during restore that only loads the plugins required to restore
 */
public class RestoreFisheyePluginManager extends DelegatingFisheyePluginManager
{
    /**
     * The plugin set is fixed once, when the manager is built. If the database starts later, this
     * manager still includes no plugin names.
     */
    public RestoreFisheyePluginManager(PluginPersistentStateStore store, ModuleDescriptorFactory moduleDescriptorFactory, PluginEventManager pluginEventManager, FisheyePluginDirectoryConfiguration directoryConfiguration, OsgiPersistentCache osgiCache, OsgiContainerManager osgiContainerManager)
    {
        super(store, moduleDescriptorFactory, pluginEventManager, directoryConfiguration, osgiCache, osgiContainerManager);
        // only the activeobjects plugin is loaded, and only while the database is running
        if (HibernateUtil.isRunning())
        {
            setPluginNamesToInclude(new String[]{"activeobjects-plugin"});
        }
        else
        {
            // An empty list: no plugin names are included while the database is not running.
            setPluginNamesToInclude(new String[0]);
        }
    }
}
