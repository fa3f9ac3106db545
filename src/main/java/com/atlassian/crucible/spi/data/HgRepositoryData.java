/*
 * Extends RepositoryData, which receives the name, type and enabled flag, with one final location
 * string that the constructor sets once.
 */
package com.atlassian.crucible.spi.data;

/**
 * A Mercurial repository and its location.
 */
public class HgRepositoryData extends RepositoryData {
    private final String location;

    public HgRepositoryData(String name, String type, boolean enabled, String location) {
        super(name, type, enabled);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
