package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;

/**
 * Gives JNA, which the Subversion library uses for its native helpers, a folder of the instance to
 * unpack its native library into, instead of the system's temp folder (which may not allow
 * running code). A folder set with -Djna.tmpdir is kept.
 */
final class NativeLibrarySetup {

    private NativeLibrarySetup() {
    }

    static void setup() {
        if (System.getProperty("jna.tmpdir") == null) {
            File dir = new File(AppConfig.getTempDir(), "native");
            dir.mkdirs();
            System.setProperty("jna.tmpdir", dir.getAbsolutePath());
            Logs.APP_LOG.debug("Native libraries unpack to " + dir);
        }
    }
}
