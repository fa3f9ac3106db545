package com.atlassian.crucible.spi.services;

/**
 * A review already holds as many revisions as it may.
 */
public class ReviewContentTooLargeException extends ContentTooLargeException {
    public ReviewContentTooLargeException(int limit) {
        super("A review cannot hold more than " + limit + " revisions");
    }
}
