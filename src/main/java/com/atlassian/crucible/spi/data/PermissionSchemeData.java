package com.atlassian.crucible.spi.data;

/**
 * A permission scheme, by name.
 */
public class PermissionSchemeData {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
