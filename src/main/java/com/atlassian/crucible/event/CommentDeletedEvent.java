package com.atlassian.crucible.event;

/**
 * A comment was removed from a review.
 */
public interface CommentDeletedEvent extends ReviewCommentEvent {
}
