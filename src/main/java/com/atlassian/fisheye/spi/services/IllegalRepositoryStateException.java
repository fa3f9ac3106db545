package com.atlassian.fisheye.spi.services;

/**
 * The repository cannot serve the request in its current state.
 */
public class IllegalRepositoryStateException extends RuntimeException {
    public IllegalRepositoryStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
