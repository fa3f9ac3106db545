/*
 * Adds a location and a path to the common repository data, both plain mutable strings with no
 * validation.
 */
package com.atlassian.fisheye.spi.data;

/**
 * A git repository: location and path within it.
 */
public class GitRepositoryData extends RepositoryDataFE {
    private String location;
    private String path;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
