package com.evbevex.fisheye;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Holds a number of static values such as release number, build number etc.
 */
public class FisheyeVersionInfo {
    /**
     * These compile-time constants are inlined into other classes, such as the web resource
     * integration, so callers must be recompiled when they change.
     */
    public static final String RELEASE_NUM = "4.5.4";
    public static final String BUILD_DATE = "2018-07-13";
    public static final String BUILD_NUMBER = "20180713131216";
    public static final String BUILD_STAMP_FILE = "buildstamp.txt";

    /**
     * Read once during class initialisation; null when the resource is absent or cannot be read.
     */
    public static final String BUILD_STAMP = readBuildStamp();

    public String getReleaseNum() {
        return RELEASE_NUM;
    }

    public String getBuildDate() {
        return BUILD_DATE;
    }

    public String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    public String getSid() {
        return AppConfig.getsConfig().getConfig().getLicense().getSID();
    }

    private static String readBuildStamp() {

        try {
            // Resolved from the classpath root through this class's loader; getResourceAsStream
            // gives null when the file is missing.
            InputStream is = FisheyeVersionInfo.class.getClassLoader().getResourceAsStream(BUILD_STAMP_FILE);
            if (is == null)
                return null;

            Reader in = new InputStreamReader(is);
            if (in == null)
                return null;
            // Trimming drops surrounding whitespace such as a trailing newline.
            return IOHelper.copyReaderToString(in).trim();

        } catch (IOException e) {
            // Read errors yield null instead of failing class initialisation.
            e.printStackTrace();
            return null;
        }

    }

}
