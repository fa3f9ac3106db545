package com.evbevex.crucible.notification;

/**
 * Marks the events about reviewers completing a review or taking their completion back.
 */
public interface ReviewerNotification {
}
