package com.atlassian.crucible.spi.data;

/**
 * A review action (or state transition) by its name ("action:closeReview") and display name.
 */
public class ActionData {
    private final String name;
    private final String displayName;

    public ActionData(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
