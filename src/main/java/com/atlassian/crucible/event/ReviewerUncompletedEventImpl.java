/*
 * Concrete event for a reviewer taking back completion. It adds no data and passes the reviewer on
 * as the actioner through the completion base class.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;

public class ReviewerUncompletedEventImpl extends ReviewerCompletionEventImpl implements ReviewerUncompletedEvent {
    public ReviewerUncompletedEventImpl(PermId<ReviewData> reviewId, ReviewerData actioner) {
        super(reviewId, actioner);
    }
}
