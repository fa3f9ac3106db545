package com.atlassian.crucible.event;

/**
 * A review comment was edited or published.
 */
public interface CommentUpdatedEvent extends ReviewCommentEvent {
    String getOldMessage();

    boolean isWasDraft();
}
