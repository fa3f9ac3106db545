/*
 * Exposes release, build and documentation version strings as constants, with instance getters
 * that return them, and forwards license queries to the application configuration. The build stamp
 * is loaded once during class initialization from a classpath resource.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FisheyeVersionInfo {
    public static final String RELEASE_NUM = "3.5.2";

    public static final String BUILD_DATE = "2014-08-06";
    public static final String BUILD_NUMBER = "20140806120101";

    public static final String BUILD_STAMP_FILE = "buildstamp.txt";
    /**
     * Read from the resource at class load and trimmed, so a trailing newline in the file is
     * dropped.
     */
    public static final String BUILD_STAMP = readBuildStamp();

    public static final String DOC_RELEASE_NUM = "@DOC_RELEASE_NUM@";

    public static final String SAL_VERSION = "2.10.15";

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

    /**
     * Reaches the SID through the configuration's own license object, whereas getLicense asks the
     * config holder directly.
     */
    public String getSid() {
        return AppConfig.getsConfig().getConfig().getLicense().getSID();
    }

    public String getDocReleaseNum() {
        return DOC_RELEASE_NUM;
    }

    public String getSalVersion() {
        return SAL_VERSION;
    }

    private static String readBuildStamp() {
        try {
            // getResourceAsStream returns null when the file is absent, which yields a null stamp,
            // as does an IOException; the reader decodes with the platform default charset.
            InputStream is = FisheyeVersionInfo.class.getClassLoader().getResourceAsStream(BUILD_STAMP_FILE);
            if (is == null) return null;
            Reader in = new InputStreamReader(is);
            if (in == null) return null;

            return IOHelper.copyReaderToString(in).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
