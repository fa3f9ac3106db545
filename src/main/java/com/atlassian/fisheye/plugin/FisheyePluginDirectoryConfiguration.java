package com.atlassian.fisheye.plugin;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Information about the plugin and plugin configuration directories we store on disk.
 */
@Component("pluginDirectoryConfiguration")
public class FisheyePluginDirectoryConfiguration
{
    /**
     * Every construction runs the move, so a file dropped into the user plugin directory later is
     * moved on the next construction.
     */
    public FisheyePluginDirectoryConfiguration()
    {
        fixConfigFileLocations();
    }

    private void fixConfigFileLocations()
    {
        // getPluginDirectory creates var/plugins/user first, so the listing runs against an
        // existing directory.
        for (File f : getPluginDirectory().listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".config") || name.endsWith(".properties");
            }
        }))
        {
            // The file keeps its name, e.g. var/plugins/user/a.properties becomes
            // var/plugins/config/a.properties.
            File newFile = new File(getConfigDirectory(), f.getName());
            String message = f.getAbsolutePath() + " to " + newFile.getAbsolutePath();
            // A failed move is only logged; construction continues and the file stays where it
            // was.
            if (!f.renameTo(newFile))
            {
                Logs.APP_LOG.error("Failed to move " + message);
            }
            else
            {
                Logs.APP_LOG.info("Moved " + message);
            }
        }
    }

    /**
     * will be cache/plugins/osgi-cache
     *
     * @return a directory to use to cache the osgi container
     */
    public File getOsgiCacheDirectory()
    {
        return ensureDirectoryExists(getVarCachePluginsDir(), "osgi-cache");
    }

    /**
     * will be var/plugins/bundled
     *
     * @return a directory to use to write the bundled plugins
     */
    public File getBundledPluginDirectory()
    {
        return ensureDirectoryExists(getVarPluginsDir(), "bundled");
    }

    /**
     * will be plugins/bundled-plugins.zip in the application home
     *
     * @return the file of bundled plugins
     */
    public File getBundledPluginsZipFile()
    {
        // Unlike the directory getters, this neither creates nor checks the file.
        File dir = new File(AppConfig.getAppHome(), "plugins");
        return new File(dir, "bundled-plugins.zip");
    }

    /**
     * will be var/plugins/user
     *
     * @return a directory to use to place custom/user plugins
     */
    public File getPluginDirectory()
    {
        return ensureDirectoryExists(getVarPluginsDir(), "user");
    }


    /**
     * will be var/plugins/config
     *
     * @return a directory to use to place config files for plugins
     */
    public File getConfigDirectory()
    {
        return ensureDirectoryExists(getVarPluginsDir(), "config");
    }

    /**
     * will be cache/plugins/cache/the-plugin-key/
     *
     * @param pluginKey the key of the plugin
     * @return a directory to use to place temp files for the given plugin
     */
    public File getPluginCacheDirectory(String pluginKey)
    {
        // The key becomes a path segment, e.g. key "abc" gives cache/plugins/cache/abc.
        return ensureDirectoryExists(getVarCachePluginsDir(), "cache/" + pluginKey);
    }

    /**
     * will be plugins/data/the-plugin-key/ in the data directory
     *
     * @param pluginKey the key of the plugin
     * @return a directory to use to place data files for the given plugin
     */
    public File getPluginDataDirectory(String pluginKey)
    {
        // Lives under the data directory rather than the var or cache directory used by the other
        // getters.
        return ensureDirectoryExists(AppConfig.getDataDir(), "plugins/data/" + pluginKey);
    }

    /**
     * Runs on every call and creates missing parents too. Callers therefore never get back a
     * directory that could not be created; that case surfaces as an unchecked RuntimeException
     * instead.
     */
    private File ensureDirectoryExists(File location, String subdir)
    {
        File dir = new File(location, subdir);
        try
        {
            IOHelper.mkdirs(dir);
            return dir;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Couldn't create plugin directory " + dir.getAbsolutePath());
        }
    }


    /**
     * will be var/plugins/
     *
     * @return a directory to use to place custom/user plugins and other plugin version info
     */
    private File getVarPluginsDir()
    {
        // The plugins parent is created before each child directory, since every getter above goes
        // through here.
        return ensureDirectoryExists(AppConfig.getVarDir(), "plugins");
    }

    /**
     * will be cache/plugins/
     *
     * @return a directory to use to place to cache plugin info, OSGi container info, etc..
     */
    private File getVarCachePluginsDir()
    {
        return ensureDirectoryExists(AppConfig.getCacheDir(), "plugins");
    }
}
