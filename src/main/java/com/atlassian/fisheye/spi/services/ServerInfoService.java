/*
 * Declares read-only facts about the running server: its time zone, home and instance directories,
 * product version and name, and which product flags are on.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.crucible.spi.data.VersionInfo;
import java.util.TimeZone;

/**
 * Server time zone, directories, version and product flags.
 */
public interface ServerInfoService {
    TimeZone getServerTimeZone();

    String getAppHome();

    String getInstanceDir();

    VersionInfo getProductVersionInfo();

    boolean isFishEye();

    boolean isCrucible();

    String getProductName();
}
