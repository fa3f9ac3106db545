/*
 * Holds process-wide static state: the current RootConfig, the web server and shutdown service
 * instances, the test-mode flag and a last-modified timestamp, plus a directory layout built from
 * the application home and instance directory. Product checks read the current RootConfig on each
 * call, while the download flavour is read once from a classpath properties file and cached. The
 * home and instance directories are resolved lazily from the fisheye.home and fisheye.inst system
 * properties and kept in static fields. Time zone lookups fall back to the configured server time
 * zone.
 */
package com.evbevex.fisheye;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.ctl.ShutdownService;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/**
 * Grab bag of guys that we dont have other particular places for, but they need
 * to exist.
 */
public class AppConfig {

    /**
     * Holder class whose RootConfig is built when the class is first initialized, which happens on
     * the first getsConfig or resetConfig call; volatile makes a reset visible to other threads.
     */
    private static class RootConfigLazySingleton {
        static volatile RootConfig sConfig = new RootConfig();
    }

    private static File sAppHome;
    private static File sInstanceDir;
    private static File configurationFile;
    private static WebServer webServer;
    private static ShutdownService shutdown;

    private static boolean testMode = false;

    /**
     * Null until isCrucibleDownload first runs, then holds its answer for the rest of the process.
     */
    private static Boolean crucibleBinary;

    public static class Hacks {
        /**
         * turn off the hack where we check if folders are empty or not.
         */
        public static boolean DISABLE_DIRTREE_EMPTY_CHECKS = false;
        public static boolean DISABLE_CONTENT_INDEXING = false;

        public static final boolean USE_GRAPHAEL = false;

        public static boolean DISABLE_HEAD_DETECION = false;
        public static boolean DISABLE_TAGS = false;

        public static boolean LENIENT_PATCHES = false;

        public static boolean ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC = false;
    }

    public static boolean isMailServerConfigured() {
        return getsConfig().getConfig().isSetSmtp();
    }

    public static void setTestMode() {
        testMode = true;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Returns whichever RootConfig was last installed; a caller that keeps the result still holds
     * the old instance after resetConfig.
     */
    public static RootConfig getsConfig() {
        return RootConfigLazySingleton.sConfig;
    }

    // allows for config reloading at runtime (while the application is running)
    public static void resetConfig(RootConfig c) {
        // Every accessor here that reads the config sees the new instance from now on, but objects
        // obtained earlier from getsConfig are not updated.
        RootConfigLazySingleton.sConfig = c;
    }

    public static boolean isFishEye() {
        return getsConfig().isFishEye();
    }

    public static boolean isCrucible() {
        return getsConfig().isCrucible();
    }

    public static boolean isCrucibleOnly() {
        return getsConfig().isCrucibleOnly();
    }

    public static boolean isFishEyeOnly() {
        return getsConfig().isFishEyeOnly();
    }

    /**
     * Depends only on the bundled download properties, not on the running config, so it can differ
     * from isFishEye.
     */
    public static boolean isFisheyeDownload() {
        return !isCrucibleDownload();
    }

    public static String getDownloadProductName() {
        return isFisheyeDownload() ? "FishEye" : "Crucible";
    }

    /**
     * Reads fecru-download.properties at most once per successful cache; a missing resource or any
     * exception gives true, otherwise Boolean.valueOf is applied, so a missing key or any value
     * other than true (case-insensitive) gives false.
     */
    public static boolean isCrucibleDownload() {
        if (crucibleBinary == null) {
            InputStream in = null;
            try {
                in = AppConfig.class.getClassLoader().getResourceAsStream("fecru-download.properties");
                if (in == null) {
                    Logs.APP_LOG.info("Unable to locate fecru-download.properties.");
                    // default to true when the properties file is missing
                    crucibleBinary = true;
                } else {
                    Properties props = new Properties();
                    props.load(in);

                    crucibleBinary = Boolean.valueOf(props.getProperty("fecru-download.crucible"));
                }
            } catch (Exception e) {
                Logs.APP_LOG.info("Problem loading fecru-download.properties.", e);
                crucibleBinary = true;
            } finally {
                // Runs on every path, including the one where the resource was not found and in is
                // null.
                IOHelper.close(in);
            }
        }
        return crucibleBinary;
    }

    /**
     * sets global webserver instance.
     *
     * @param ws Webserver instance
     */
    public static void setWebServer(WebServer ws) {
        webServer = ws;
    }

    public static WebServer getWebServer() {
        return webServer;
    }

    public static ShutdownService getShutdown() {
        return shutdown;
    }

    public static void setShutdown(ShutdownService shutdown) {
        AppConfig.shutdown = shutdown;
    }

    public static String getProductName() {
        return getsConfig().getProductName();
    }

    /**
     * Taken when AppConfig is initialized, and also used as the starting value of lastModified.
     */
    public static final long START_TIME = System.currentTimeMillis();

    public static boolean noSlurp = false;

    /**
     * Time of the last modification, initially the start time; updated by {@link #updateLastModified()}.
     */
    private static long lastModified = START_TIME;

    public static long getLastModified() {
        return lastModified;
    }

    /**
     * Moves the value returned by getLastModified to the current time.
     */
    public static void updateLastModified() {
        lastModified = System.currentTimeMillis();
    }

    public static int DEFAULT_TAB_WIDTH = 8;

    /**
     * Under an instance directory /opt/inst this gives /opt/inst/var/data, while getDataDir gives
     * /opt/inst/data, getRepositoriesDir /opt/inst/var/cache and getCacheDir /opt/inst/cache.
     */
    public static File getVarDataDir() {
        return new File(AppConfig.getVarDir(), "data");
    }

    public static File getDataDir() {
        return new File(AppConfig.getInstanceDir(), "data");
    }

    public static File getVarDir() {
        return new File(AppConfig.getInstanceDir(), "var");
    }

    public static File getCacheDir() {
        return new File(AppConfig.getInstanceDir(), "cache");
    }

    public static File getLogDir() {
        return new File(getVarDir(), "log");
    }

    public static File getTempDir() {
        return new File(getVarDir(), "tmp");
    }

    public static File getRepositoriesDir() {
        return new File(getVarDir(), "cache");
    }

    private static File getOsgiCacheDirectory() {
        return new File(getVarDir(), "osgi-cache");
    }

    /**
     * Creates var/osgi-cache if needed and returns whatever IOHelper.ensureDirectoryExists
     * returns.
     */
    public static File createOsgiCacheDirectoryIfNonExistent() {
        return IOHelper.ensureDirectoryExists(getOsgiCacheDirectory());
    }

    /**
     * This and the bin and lib/dbdrivers directories resolve against the application home, not the
     * instance directory.
     */
    public static File getWebAppLocation() {
        return new File(getAppHome(), "content");
    }

    public static File getDiffTextCacheDir() {
        return new File(getTempDir(), "DiffTextCache");
    }


    /**
     * This is where the read only app data is located.
     *
     * @return the application home directory
     */
    public static File getAppHome() {
        // Resolved once, from fisheye.home if set or else the working directory, both made
        // absolute; only setAppHome or overrideAppHome replace the cached value.
        if (sAppHome == null) {
            String apphome = System.getProperty("fisheye.home");
            if (apphome != null) {
                sAppHome = new File(apphome).getAbsoluteFile();
            } else {
                sAppHome = new File(".").getAbsoluteFile();
            }
        }
        return sAppHome;
    }

    public static void setAppHome(File appHome) {
        sAppHome = appHome;
    }

    public static void setInstanceDir(File instanceDir) {
        sInstanceDir = instanceDir;
        try {
            // Publishes the canonical path as fisheye.inst; if canonicalization fails the error is
            // logged, the property is left unchanged, and the field keeps the new directory.
            System.setProperty("fisheye.inst", instanceDir.getCanonicalPath());
        } catch (IOException e) {
            Logs.APP_LOG.error("Error setting system property", e);
        }
    }

    public static File getBundledDriverDir() {
        return new File(getAppHome(), "lib/dbdrivers");
    }

    public static File getBinDir() {
        return new File(getAppHome(), "bin");
    }

    /**
     * The variable state location. Falls back to getAppHome() when no instance directory is set.
     *
     * @return The variable state location
     */
    public static File getInstanceDir() {
        // Without a set directory, fisheye.inst is used as given (not made absolute); otherwise
        // the instance directory is the application home itself.
        if (sInstanceDir == null) {
            String instanceHome = System.getProperty("fisheye.inst");
            if (instanceHome != null) {
                sInstanceDir = new File(instanceHome);
            } else {
                sInstanceDir = getAppHome();
            }
        }
        return sInstanceDir;
    }


    /**
     * Overrides both the application home and the instance directory.
     */
    public static void overrideAppHome(File appHome, File instHome) {
        // Unlike setInstanceDir, leaves the fisheye.inst system property unchanged.
        sAppHome = appHome;
        sInstanceDir = instHome;
    }


    public static File getConfigurationFile() {
        // Cached at first call as config.xml in the instance directory; a later setInstanceDir or
        // overrideAppHome does not move it, only setConfigurationFile does.
        if (configurationFile == null) {
            configurationFile = new File(getInstanceDir(), "config.xml").getAbsoluteFile();
        }
        return configurationFile;
    }

    public static void setConfigurationFile(File cf) {
        configurationFile = cf;
    }


    @Deprecated
    public static TimeZone getUserTimeZone(HttpServletRequest request) {
        // Goes through the username overload; a DbException is swallowed so the request still gets
        // the server time zone.
        TimeZone tz = null;
        if (request != null) {
            UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(request);
            if (user != null) {
                try {
                    tz = getUserTimeZone(user.getUsername());
                } catch (DbException e) {
                    // nothing to do
                }
            }
        }

        if (tz == null) {
            tz = AppConfig.getsConfig().getTimezone();
        }

        return tz;
    }

    @Deprecated
    public static TimeZone getUserTimeZone(String username) throws DbException {
        TimeZone tz = null;
        // A null or empty name, no user from getActiveUser, or no effective time zone all end in
        // the server time zone; an unrecognized zone ID makes TimeZone.getTimeZone return GMT
        // rather than falling back.
        if (!StringUtil.nullOrEmpty(username)) {
            User up = AppConfig.getsConfig().getUserManager().getActiveUser(username);
            if (up != null) {
                String preferedTZ = up.getEffectiveTimezone();
                if (preferedTZ != null) {
                    tz = TimeZone.getTimeZone(preferedTZ);
                }
            }
        }

        if (tz == null) {
            tz = AppConfig.getsConfig().getTimezone();
        }

        return tz;
    }
}
