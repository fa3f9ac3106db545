package com.evbevex.crucible.revision.source;

/**
 * A review content source (repository, patch, upload) cannot give what was asked for.
 */
public class SourceException extends Exception {
    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SourceException(Throwable cause) {
        super(cause);
    }
}
