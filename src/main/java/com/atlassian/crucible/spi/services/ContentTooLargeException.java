package com.atlassian.crucible.spi.services;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * More content than a review may take: too many revisions in a changeset, or in the review.
 */
public abstract class ContentTooLargeException extends RuntimeException {
    protected ContentTooLargeException(String message) {
        super(message);
    }

    /**
     * @return the message, escaped for showing in a page
     */
    public String getMessageHtml() {
        return StringEscapeUtils.escapeHtml(getMessage());
    }
}
