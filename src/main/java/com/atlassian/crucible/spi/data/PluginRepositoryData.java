/*
 * Extends RepositoryData, which receives the name, type and enabled flag, with the key of the
 * providing module, an availability flag, two descriptions and two browser-capability flags, all
 * final and set once.
 */
package com.atlassian.crucible.spi.data;

/**
 * A repository provided by an SCM plugin module.
 */
public class PluginRepositoryData extends RepositoryData {
    private final String moduleKey;
    /**
     * Held apart from the inherited enabled flag, so a repository can be enabled yet not
     * available, or the reverse.
     */
    private final boolean available;
    private final String description;
    /**
     * Separate from description; the constructor takes description first, then stateDescription,
     * and both are strings, so swapped arguments still compile.
     */
    private final String stateDescription;
    private final boolean directoryBrowser;
    private final boolean changelogBrowser;

    public PluginRepositoryData(String name, String type, boolean enabled, String moduleKey, boolean available,
                                String description, String stateDescription, boolean directoryBrowser,
                                boolean changelogBrowser) {
        super(name, type, enabled);
        this.moduleKey = moduleKey;
        this.available = available;
        this.description = description;
        this.stateDescription = stateDescription;
        this.directoryBrowser = directoryBrowser;
        this.changelogBrowser = changelogBrowser;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getDescription() {
        return description;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    public boolean isDirectoryBrowser() {
        return directoryBrowser;
    }

    public boolean isChangelogBrowser() {
        return changelogBrowser;
    }
}
