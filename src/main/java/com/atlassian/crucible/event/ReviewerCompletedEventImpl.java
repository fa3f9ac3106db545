/*
 * Reviewer completion event that adds nothing to ReviewerCompletionEventImpl; the review id and
 * the reviewer's data, passed as actioner, go straight to that base class.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;

public class ReviewerCompletedEventImpl extends ReviewerCompletionEventImpl implements ReviewerCompletedEvent
{
    public ReviewerCompletedEventImpl(PermId<ReviewData> reviewId, ReviewerData actioner)
    {
        super(reviewId, actioner);
    }
}
