package com.atlassian.crucible.event;

/**
 * A reviewer took back completion after every reviewer had completed.
 */
public interface AllReviewersNoLongerCompletedEvent extends ReviewEvent {
}
