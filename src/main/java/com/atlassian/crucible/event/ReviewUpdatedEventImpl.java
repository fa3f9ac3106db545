package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * The details of a review were edited; carries the review data as it was before the edit.
 */
public class ReviewUpdatedEventImpl extends ReviewEventImpl implements ReviewDescriptionUpdatedEvent {
    private final ReviewData oldReviewData;

    public ReviewUpdatedEventImpl(PermId<ReviewData> reviewId, UserData actioner, ReviewData oldReviewData) {
        super(reviewId, actioner);
        this.oldReviewData = oldReviewData;
    }

    public ReviewData getOldReviewData() {
        return oldReviewData;
    }

    public String getOldDescription() {
        return oldReviewData == null ? null : oldReviewData.getDescription();
    }
}
