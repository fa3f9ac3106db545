package com.atlassian.crucible.spi.data;

/**
 * The definition of a comment or review metric (custom field) in one metrics configuration:
 * its name and label.
 */
public class CustomFieldDefData {
    private final String name;
    private final String label;

    public CustomFieldDefData(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
