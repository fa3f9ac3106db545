package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public class AllReviewersCompletedEventImpl extends ReviewEventImpl implements AllReviewersCompletedEvent {
    /**
     * @param reviewPermaId the review's perma id, e.g. "CR-12"
     * @param actioner the reviewer whose completion completed the review
     */
    public AllReviewersCompletedEventImpl(String reviewPermaId, UserData actioner) {
        super(new PermId<ReviewData>(reviewPermaId), actioner);
    }
}
