/*
 * Holds a release number and a build date, both as plain strings set once in the constructor and
 * never parsed or checked.
 */
package com.atlassian.crucible.spi.data;

/**
 * A product version and its build date.
 */
public class VersionInfo {
    private final String releaseNumber;
    private final String buildDate;

    public VersionInfo(String releaseNumber, String buildDate) {
        this.releaseNumber = releaseNumber;
        this.buildDate = buildDate;
    }

    public String getReleaseNumber() {
        return releaseNumber;
    }

    public String getBuildDate() {
        return buildDate;
    }
}
