package com.atlassian.crucible.spi.services;

/**
 * A changeset holds more revisions than may be added to a review at once.
 */
public class ChangeSetContentTooLargeException extends ContentTooLargeException {
    public ChangeSetContentTooLargeException(int limit) {
        super("A changeset with more than " + limit + " revisions cannot be added to a review");
    }
}
