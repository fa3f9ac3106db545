package com.atlassian.fisheye.quicksearch.action;

/**
 * A notice shown above quick-search results.
 */
public class SearchMessage {

    public enum MessageStatus {
        INFO,
        WARNING
    }

    private final String title;
    private final String body;
    private final String details;
    private final MessageStatus status;
    private final boolean closeable;

    public SearchMessage(String title, String body, String details, MessageStatus status, boolean closeable) {
        this.title = title;
        this.body = body;
        this.details = details;
        this.status = status;
        this.closeable = closeable;
    }

    /**
     * A closeable message with a body and details (e.g. the address of a help page).
     */
    public SearchMessage(String body, String details, MessageStatus status) {
        this(null, body, details, status, true);
    }

    /**
     * A closeable message with only a body.
     */
    public SearchMessage(String body, MessageStatus status) {
        this(null, body, null, status, true);
    }

    /**
     * A closeable information message with only a body.
     */
    public SearchMessage(String body) {
        this(null, body, null, MessageStatus.INFO, true);
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getDetails() {
        return details;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public boolean isCloseable() {
        return closeable;
    }
}
