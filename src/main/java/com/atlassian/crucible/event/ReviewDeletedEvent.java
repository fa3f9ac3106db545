package com.atlassian.crucible.event;

/**
 * A review was deleted.
 */
public interface ReviewDeletedEvent extends ReviewEvent {
}
