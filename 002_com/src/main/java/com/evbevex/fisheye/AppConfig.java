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
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class AppConfig {


    /**
     * Holder class: the default RootConfig is built on first access to sConfig. resetConfig
     * touches it too, so a default one is constructed before being replaced.
     */
    private static class RootConfigLazySingleton {
        static volatile RootConfig sConfig = new RootConfig();
    }

    private static boolean testMode = false;

    public static int DEFAULT_TAB_WIDTH = 8;
    public static boolean noSlurp = false;

    public static boolean isMailServerConfigured() {
        return getsConfig().getConfig().isSetSmtp();
    }

    public static void setTestMode() {
        testMode = true;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static RootConfig getsConfig() {
        return RootConfigLazySingleton.sConfig;
    }

    /**
     * Replaces the root configuration.
     * @param c the new configuration
     */
    public static void resetConfig(RootConfig c) {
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

    private static Boolean crucibleBinary;

    public static boolean isFisheyeDownload() {
        return !isCrucibleDownload();
    }

    public static String getDownloadProductName() {
        return isFisheyeDownload() ? "FishEye" : "Crucible";
    }

    /**
     * Read once and cached for the process. No resource or a load error gives true. A file without
     * the key gives false, as Boolean.valueOf(null) is false.
     */
    public static boolean isCrucibleDownload() {
        if (crucibleBinary == null) {
            InputStream in = null;
            try {
                in = AppConfig.class.getClassLoader().getResourceAsStream("fecru-download.properties");
                if (in == null) {
                    Logs.APP_LOG.info("Unable to locate fecru-download.properties.");
                    crucibleBinary = true; // When in doubt, show Crucible :)
                } else {
                    Properties props = new Properties();
                    props.load(in);

                    crucibleBinary = Boolean.valueOf(props.getProperty("fecru-download.crucible"));
                }
            } catch (Exception e) {
                Logs.APP_LOG.info("Problem loading fecru-download.properties.", e);
                crucibleBinary = true;
            } finally {
                IOHelper.close(in);
            }
        }

        return crucibleBinary;
    }

    private static WebServer webServer;

    public static void setWebServer(WebServer ws) {
        webServer = ws;
    }

    public static WebServer getWebServer() {
        return webServer;
    }


    private static ShutdownService shutdown;

    public static ShutdownService getShutdown() {
        return shutdown;
    }

    public static void setShutdown(ShutdownService shutdown) {
        AppConfig.shutdown = shutdown;
    }

    public static String getProductName() {
        return getsConfig().getProductName();
    }

    public static class Hacks {
        public static boolean DISABLE_DIRTREE_EMPTY_CHECKS = false;
        public static boolean DISABLE_CONTENT_INDEXING = false;
        public static final boolean USE_GRAPHAEL = false;
        public static boolean DISABLE_HEAD_DETECION = false;
        public static boolean DISABLE_TAGS = false;
        public static boolean LENIENT_PATCHES = false;
        public static boolean ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC = false;
    }


    public static final long START_TIME = System.currentTimeMillis();
    /**
     * Starts at process start until updateLastModified moves it to the current time.
     */
    private static long lastModified = START_TIME;

    public static long getLastModified() {
        return lastModified;
    }

    public static void updateLastModified() {
        lastModified = System.currentTimeMillis();
    }


    /**
     * Differs from getDataDir: this is <inst>/var/data, the other is <inst>/data.
     */
    public static File getVarDataDir() {
        return new File(AppConfig.getVarDir(), "data");
    }

    public static File getDataDir() {
        return new File(AppConfig.getInstanceDir(), "data");
    }

    public static File getVarDir() {
        return new File(getInstanceDir(), "var");
    }
    
    public static File getCacheDir() {
        return new File(getInstanceDir(), "cache");
    }

    /**
     * For example, with fisheye.inst=/x this gives /x/var/data/data0.bin.
     */
    public static File getData0File() {
        return new File(getVarDataDir(), "data0.bin");
    }

    public static File getLogDir() {
        return new File(getVarDir(), "log");
    }

    public static File getTempDir() {
        return new File(getVarDir(), "tmp");
    }

    public static File getWebAppLocation() {
        return new File(getAppHome(), "content");
    }

    public static File getDiffTextCacheDir() {
        return new File(getTempDir(), "DiffTextCache");
    }

    private static File sAppHome;

    // where we look for stuff.
    public static File getAppHome() {
        // Cached after the first call, so later changes to fisheye.home are ignored. A relative
        // value, or the "." fallback, resolves against the working directory at that moment.
        if (sAppHome == null) {
            String apphome = System.getProperty("fisheye.home");
            if (apphome != null)
                sAppHome = new File(apphome).getAbsoluteFile();
            else
                sAppHome = new File(".").getAbsoluteFile();
        }
        return sAppHome;
    }

    /**
     * Changes only the app home. An instance dir already cached, including one that fell back to
     * the old app home, stays as it was; overrideAppHome sets both.
     */
    public static void setAppHome(File appHome) {
        sAppHome = appHome;
    }

    public static File getBundledDriverDir() {
        return new File(getAppHome(), "lib/dbdrivers");
    }

    public static File getBinDir() {
        return new File(getAppHome(), "bin");
    }

    private static File sInstanceHome;

    // where folders such as data, var and cache are.
    public static File getInstanceDir() {
        // Read from fisheye.inst once, then cached. The value is used as given, without the
        // absolute-path step that getAppHome applies. When unset it follows the app home.
        if (sInstanceHome == null) {
            String instanceHome = System.getProperty("fisheye.inst");
            if (instanceHome != null)
                sInstanceHome = new File(instanceHome);
            else
                sInstanceHome = getAppHome();
        }
        return sInstanceHome;
    }


    public static void overrideAppHome(File appHome, File instHome) {
        sAppHome = appHome;
        sInstanceHome = instHome;
    }


    private static File configurationFile;

    public static File getConfigurationFile() {
        // Resolved once against the instance dir of that time. Moving the instance dir later does
        // not move it unless it is reset to null.
        if (configurationFile == null) {
            configurationFile = new File(getInstanceDir(), "config.xml").getAbsoluteFile();
        }
        return configurationFile;
    }

    public static void setConfigurationFile(File cf) {
        configurationFile = cf;
    }

    /**
     * If provided request is null, then not associated with an http request, so use server default
     */
    public static TimeZone getUserTimeZone(HttpServletRequest request) {
        TimeZone tz = null;
        // A null request, no logged-in user or a failed lookup all end in the server default
        // timezone.
        if (request != null) {
            UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(request);
            if (user != null) {
                try {
                    tz = AppConfig.getUserTimeZone(user.getUsername());
                }
                catch (DbException e) {
                    // fall back to the server default below
                }
            }
        }
        if (tz == null ) {
            tz = getsConfig().getTimezone();
        }

        return tz;
    }
    
    public static TimeZone getUserTimeZone(String username) throws DbException {
        TimeZone tz = null;
        if (!StringUtil.nullOrEmpty(username)) {
            User up = getsConfig().getUserManager().getUser(username);
            if (up != null) {
                String preferedTZ = up.getEffectiveTimezone();
                if (preferedTZ != null) {
                    // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a bad preference
                    // gives GMT rather than the server default.
                    tz = TimeZone.getTimeZone(preferedTZ);
                }
            }
        }
        if (tz == null ) {
            tz = getsConfig().getTimezone();
        }

        return tz;
    }

    /**
     * Over 300 FishEye users, or over 15 repositories not stopped, counts as large; exactly 300 or
     * 15 does not. The repository count is read only when the user count test fails.
     */
    public static boolean isLargeInstance() {
        try {
            return (getsConfig().getUserManager().getFishEyeUsersCount() > 300 ||
                    getsConfig().getRepositoryManager().getNumberNotStopped() > 15);
        } catch (DbException e) {
            Logs.APP_LOG.error("Error getting user count from UserManager", e);
        }
        return true;
    }
}
