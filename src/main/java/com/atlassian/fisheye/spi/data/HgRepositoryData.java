/*
 * Adds only a mutable location string to the common repository data.
 */
package com.atlassian.fisheye.spi.data;

/**
 * A Mercurial repository and its location.
 */
public class HgRepositoryData extends RepositoryDataFE {
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
