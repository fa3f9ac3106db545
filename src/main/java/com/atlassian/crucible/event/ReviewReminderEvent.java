package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Asks for the incomplete reviewers of a review to be reminded. The actioner is null for the
 * scheduled reminders.
 */
public class ReviewReminderEvent extends ReviewEventImpl {
    public ReviewReminderEvent(PermId<ReviewData> reviewId, UserData actioner) {
        super(reviewId, actioner);
    }
}
