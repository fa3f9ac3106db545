package com.atlassian.crucible.spi.data;

/**
 * The value of a comment metric (custom field), with the metrics configuration version it
 * belongs to.
 */
public class CustomFieldData {
    private final int configVersion;
    private final Object value;

    public CustomFieldData(int configVersion, Object value) {
        this.configVersion = configVersion;
        this.value = value;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public Object getValue() {
        return value;
    }
}
