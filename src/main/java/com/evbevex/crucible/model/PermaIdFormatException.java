package com.evbevex.crucible.model;

/**
 * A text is not a review perma id (PROJECTKEY-NUMBER).
 */
public class PermaIdFormatException extends IllegalArgumentException {
    public PermaIdFormatException(String message) {
        super(message);
    }

    public PermaIdFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermaIdFormatException(Throwable cause) {
        super(cause);
    }
}
