/*
 * Checked exception for failed configuration work, with constructors for a message, a cause, or
 * both.
 */
package com.atlassian.fisheye.spi.admin.services;

/**
 * Reading, changing or saving a repository's configuration failed.
 */
public class RepositoryConfigException extends Exception {
    public RepositoryConfigException(String message) {
        super(message);
    }

    public RepositoryConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryConfigException(Throwable cause) {
        super(cause);
    }
}
