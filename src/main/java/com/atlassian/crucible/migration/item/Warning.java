package com.atlassian.crucible.migration.item;

/**
 * A message about something that went wrong without stopping the operation.
 */
public class Warning extends Message {
    public Warning(String message) {
        super(message);
    }
}
