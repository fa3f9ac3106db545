/*
 * Supplies the event's type code, description, recipient roles and per-user email setting to the
 * notification code. The actioner and review are set through the BaseReviewNotificationEvent
 * constructor and the setReview setter.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The last active reviewer completed the review; the actioner is that reviewer.
 */
public class AllCompletedNotificationEvent extends BaseReviewNotificationEvent implements ReviewerNotification {
    public AllCompletedNotificationEvent() {
    }

    public AllCompletedNotificationEvent(User reviewer, Review review) {
        super(reviewer);
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_ALL_COMPLETE;
    }

    public String getDescription() {
        return "All Reviewers Completed";
    }

    /**
     * The author and the moderator are told.
     */
    public List<Role> getRolesToNotify() {
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR);
    }

    /**
     * It reads the same completion preference as the single-reviewer and uncompleted events, so
     * one profile setting governs all three.
     */
    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCompleteEmailNotification();
    }
}
