/*
 * Adds a CVS directory to the name, type and enabled flag that the constructor passes to
 * RepositoryData unchanged.
 */
package com.atlassian.crucible.spi.data;

/**
 * A CVS repository and its directory.
 */
public class CvsRepositoryData extends RepositoryData {
    private final String dir;

    public CvsRepositoryData(String name, String type, boolean enabled, String dir) {
        super(name, type, enabled);
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
