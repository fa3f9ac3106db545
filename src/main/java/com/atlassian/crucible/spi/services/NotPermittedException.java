package com.atlassian.crucible.spi.services;

/**
 * The effective user may not perform the requested operation.
 */
public class NotPermittedException extends RuntimeException {
    public NotPermittedException(String message) {
        super(message);
    }
}
