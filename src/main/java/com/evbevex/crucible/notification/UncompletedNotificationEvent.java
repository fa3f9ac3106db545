package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.Arrays;
import java.util.List;

/**
 * A reviewer took back the completion of the review; the actioner is the reviewer.
 */
public class UncompletedNotificationEvent extends BaseReviewNotificationEvent implements ReviewerNotification {
    public UncompletedNotificationEvent() {
    }

    public UncompletedNotificationEvent(User reviewer, Review review) {
        super(reviewer);
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_REVIEWER_INCOMPLETE;
    }

    public String getDescription() {
        return "Reviewer Uncompleted";
    }

    /**
     * The author and the moderator are told.
     */
    public List<Role> getRolesToNotify() {
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR);
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCompleteEmailNotification();
    }
}
