package com.evbevex.fisheye.util;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public final class OsUtils
{
    private OsUtils()
    {
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
    }
}
