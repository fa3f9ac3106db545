package com.atlassian.fisheye.spi.admin.services;

/**
 * The repository is not in the state the operation needs.
 */
public class RepositoryStateException extends RuntimeException {
    public RepositoryStateException(String message) {
        super(message);
    }
}
