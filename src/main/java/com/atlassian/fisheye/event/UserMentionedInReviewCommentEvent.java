/*
 * A mention made in a review comment; as a ReviewEvent it also belongs to a review, and it gives
 * the comment's id.
 */
package com.atlassian.fisheye.event;

import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;

public interface UserMentionedInReviewCommentEvent extends UserMentionedEvent, ReviewEvent {
    PermId<CommentData> getCommentId();
}
