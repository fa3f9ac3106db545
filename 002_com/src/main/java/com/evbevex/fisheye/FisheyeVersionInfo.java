package com.evbevex.fisheye;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FisheyeVersionInfo {

    public static final String RELEASE_NUM = "2.8.2";

    public static final String BUILD_DATE = "2012-10-05";
    public static final String BUILD_NUMBER = "20121005010724";
    public static final String BUILD_STAMP_FILE = "buildstamp.txt";
    /**
     * Read once at class load. Null if the resource is absent or reading fails; otherwise trimmed.
     */
    public static final String BUILD_STAMP = readBuildStamp();

    public static final String DOC_RELEASE_NUM = "@DOC_RELEASE_NUM@";

    public static final String SAL_VERSION = "2.7.0";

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
     * Goes through the stored config's license, not getLicense above.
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
            InputStream is = FisheyeVersionInfo.class.getClassLoader().getResourceAsStream(BUILD_STAMP_FILE);
            if (is == null) {
                return null;
            }
            // Decodes with the platform default charset.
            Reader in = new InputStreamReader(is);
            if (in == null) {
                return null;
            }
            return IOHelper.copyReaderToString(in).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
