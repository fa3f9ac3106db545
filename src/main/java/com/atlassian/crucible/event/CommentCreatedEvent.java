package com.atlassian.crucible.event;

/**
 * A comment was added to a review.
 */
public interface CommentCreatedEvent extends ReviewCommentEvent {
}
