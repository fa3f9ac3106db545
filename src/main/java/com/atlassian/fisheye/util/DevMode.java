package com.atlassian.fisheye.util;

/**
 * Developer switches, read from system properties. All are off unless set to "true" on the
 * command line (e.g. -Datlassian.dev.mode=true).
 */
public class DevMode {

    /** Turns on developer checks: unexpected arguments throw instead of only being logged. */
    public static final String DEV_MODE = "atlassian.dev.mode";

    /** Sends per-request profiling output to the browser. */
    public static final String PROFILING_IN_BROWSER = "atlassian.profile.browser";

    /** Writes profiling output to the application log. */
    public static final String PROFILING_LOGGED = "atlassian.profile.log";

    private DevMode() {
    }

    public static boolean isDevMode() {
        return Boolean.getBoolean(DEV_MODE);
    }

    public static boolean isProfilingInBrowser() {
        return Boolean.getBoolean(PROFILING_IN_BROWSER);
    }

    public static boolean isProfilingLogged() {
        return Boolean.getBoolean(PROFILING_LOGGED);
    }
}
