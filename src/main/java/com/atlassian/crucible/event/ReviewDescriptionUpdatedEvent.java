package com.atlassian.crucible.event;

/**
 * The objectives (description) of a review may have changed.
 */
public interface ReviewDescriptionUpdatedEvent extends ReviewEvent {
    String getOldDescription();
}
