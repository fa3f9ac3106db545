package com.atlassian.crucible.event;

/**
 * The last active reviewer completed the review.
 */
public interface AllReviewersCompletedEvent extends ReviewEvent {
}
