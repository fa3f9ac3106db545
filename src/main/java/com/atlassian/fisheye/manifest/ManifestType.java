package com.atlassian.fisheye.manifest;

/**
 * How a manifest is stored: in full, or as the changes against its parent's manifest.
 */
enum ManifestType {
    FULL(0),
    DELTA(1);

    private final int value;

    ManifestType(int value) {
        this.value = value;
    }

    /**
     * @return the value stored in the cache
     */
    int getValue() {
        return value;
    }

    static ManifestType fromInt(int value) {
        for (ManifestType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown manifest type " + value);
    }
}
