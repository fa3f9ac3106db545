package com.atlassian.crucible.spi.data;

/**
 * A repository reviews can use: name, type ("svn", "git", "plugin", ...) and whether it is enabled.
 */
public class RepositoryData {
    private final String name;
    private final String type;
    private final boolean enabled;

    public RepositoryData(String name, String type, boolean enabled) {
        this.name = name;
        this.type = type;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
