package com.evbevex.crucible.model;

/**
 * Checks shared by the model's setters.
 */
public class ModelUtils {
    private ModelUtils() {
    }

    /**
     * @param what  what the value is, for the message, e.g. "User names"
     * @throws IllegalArgumentException if the value is null or empty
     */
    public static void ensureNotNullOrEmpty(String what, String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(what + " may not be null or empty");
        }
    }
}
