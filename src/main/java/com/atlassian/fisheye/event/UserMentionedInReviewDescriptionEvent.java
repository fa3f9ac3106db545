/*
 * A mention made in a review's description; it adds nothing to its two parent interfaces.
 */
package com.atlassian.fisheye.event;

import com.atlassian.crucible.event.ReviewEvent;

public interface UserMentionedInReviewDescriptionEvent extends UserMentionedEvent, ReviewEvent {
}
