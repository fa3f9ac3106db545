package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;

/**
 * Base of the events raised when a reviewer's completion status changes; the actioner is the
 * reviewer.
 */
public class ReviewerCompletionEventImpl extends ReviewEventImpl {
    public ReviewerCompletionEventImpl(PermId<ReviewData> reviewId, ReviewerData actioner) {
        super(reviewId, actioner);
    }
}
