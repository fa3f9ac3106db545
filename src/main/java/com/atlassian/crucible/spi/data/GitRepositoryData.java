/*
 * Extends RepositoryData, which receives the name, type and enabled flag, with two final strings
 * that the constructor sets once and the getters return as stored.
 */
package com.atlassian.crucible.spi.data;

/**
 * A git repository: location and path within it.
 */
public class GitRepositoryData extends RepositoryData {
    private final String location;
    private final String path;

    public GitRepositoryData(String name, String type, boolean enabled, String location, String path) {
        super(name, type, enabled);
        this.location = location;
        this.path = path;
    }

    public String getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }
}
