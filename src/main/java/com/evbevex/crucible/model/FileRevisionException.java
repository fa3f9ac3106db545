package com.evbevex.crucible.model;

import com.evbevex.crucible.revision.source.SourceException;

/**
 * A file revision cannot be found or read from its source.
 */
public class FileRevisionException extends SourceException {
    public FileRevisionException(String message) {
        super(message);
    }

    public FileRevisionException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileRevisionException(Throwable cause) {
        super(cause);
    }
}
