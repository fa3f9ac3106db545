/*
 * Carries one line of progress text. A message counts as a warning only when it is a Warning
 * instance. A warning built from a throwable that has no message uses the throwable's toString
 * instead.
 */
package com.atlassian.crucible.migration.item;

/**
 * A progress message of a backup, restore or migration.
 */
public class Message {
    private final String message;

    public Message(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isWarning() {
        return this instanceof Warning;
    }

    public static Message newWarning(String message) {
        return new Warning(message);
    }

    public static Message newWarning(Throwable t) {
        return new Warning(t.getMessage() == null ? t.toString() : t.getMessage());
    }

    public String toString() {
        return message;
    }
}
