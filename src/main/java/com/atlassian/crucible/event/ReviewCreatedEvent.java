package com.atlassian.crucible.event;

/**
 * A review was created.
 */
public interface ReviewCreatedEvent extends ReviewEvent {
}
