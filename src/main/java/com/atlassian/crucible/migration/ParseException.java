package com.atlassian.crucible.migration;

import java.io.IOException;

/**
 * The backup XML stream could not be written or read as expected.
 */
public class ParseException extends IOException {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
