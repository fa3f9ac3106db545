package com.atlassian.crucible.event;

/**
 * A reviewer took back the completion of a review; the actioner is that reviewer.
 */
public interface ReviewerUncompletedEvent extends ReviewEvent {
}
