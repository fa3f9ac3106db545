/*
 * Supplies the type code TYPE_ALL_NO_LONGER_COMPLETE, a description and the recipient roles for
 * this event. The constructor passes the reviewer to BaseReviewNotificationEvent and then sets the
 * review.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.Arrays;
import java.util.List;

/**
 * A reviewer took back completion after every reviewer had completed the review.
 */
public class AllUncompletedNotificationEvent extends BaseReviewNotificationEvent implements ReviewerNotification {
    public AllUncompletedNotificationEvent() {
    }

    public AllUncompletedNotificationEvent(User reviewer, Review review) {
        super(reviewer);
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_ALL_NO_LONGER_COMPLETE;
    }

    public String getDescription() {
        return "Reviewers No Longer Completed";
    }

    /**
     * The author and the moderator are told.
     */
    public List<Role> getRolesToNotify() {
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR);
    }

    /**
     * It uses the complete-email preference rather than a separate one, so the same profile
     * setting governs this event and the completion events.
     */
    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCompleteEmailNotification();
    }
}
