package com.atlassian.fecru.upgrade;

import com.evbevex.fisheye.logging.Logs;

/**
 * Upgrade warning log: warnings an upgrade gives the administrator, made to stand out in the log.
 */
class UWL {
    private static final String BANNER = "********************************************************************************";

    private UWL() {
    }

    static void warn(String message) {
        Logs.APP_LOG.warn(message);
    }

    /**
     * Writes three banner lines, to set a warning apart.
     */
    static void warn3Banners() {
        for (int i = 0; i < 3; i++) {
            Logs.APP_LOG.warn(BANNER);
        }
    }
}
