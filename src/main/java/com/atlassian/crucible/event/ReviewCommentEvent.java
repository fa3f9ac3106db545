package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;

/**
 * An event about one comment of a review.
 */
public interface ReviewCommentEvent extends ReviewEvent {
    PermId<CommentData> getCommentId();
}
