package com.atlassian.fisheye.spi.admin.data;

/**
 * What the first scan of a Subversion repository imports, by the key the configuration
 * (initial-import) stores.
 */
public enum ImportMode {
    NO_IMPORT("none"),
    NO_TAGS("notags"),
    ALL("all");

    private final String key;

    ImportMode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @throws IllegalArgumentException when no mode has the key
     */
    public static ImportMode fromString(String key) {
        for (ImportMode mode : values()) {
            if (mode.key.equalsIgnoreCase(key)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown initial import mode: " + key);
    }
}
