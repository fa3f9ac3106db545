package com.atlassian.crucible.spi;

/**
 * Identifies the plugin on whose behalf a service call is made.
 */
public class PluginId {
    private final String id;

    public PluginId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
