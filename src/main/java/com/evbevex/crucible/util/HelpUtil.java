package com.evbevex.crucible.util;

import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Builds links to the online help from help-paths.properties (beside this class): a URL prefix
 * and, per help key, the page under it.
 */
public class HelpUtil {
    private static final String FISHEYE_PREFIX_KEY = "fisheye.help.url.prefix";
    private static final Properties PATHS = load();

    private static Properties load() {
        Properties props = new Properties();
        InputStream in = HelpUtil.class.getResourceAsStream("help-paths.properties");
        if (in != null) {
            try {
                props.load(in);
            } catch (IOException e) {
                Logs.APP_LOG.warn("Unable to read help-paths.properties", e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return props;
    }

    /**
     * @return the URL of the help home
     */
    public static String getDefaultHelpPathUrlPrefix() {
        return PATHS.getProperty(FISHEYE_PREFIX_KEY, "");
    }

    /**
     * @param key a help key, e.g. "fisheye.backup.restore.config"
     * @return the URL of that help page; the help home for an unknown key
     */
    public static String getFishEyeHelpPath(String key) {
        return getDefaultHelpPathUrlPrefix() + PATHS.getProperty(key, "");
    }
}
