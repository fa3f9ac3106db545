package com.atlassian.crucible.event;

/**
 * A reviewer completed a review; the actioner is that reviewer.
 */
public interface ReviewerCompletedEvent extends ReviewEvent {
}
