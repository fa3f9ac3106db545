package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.ReviewManager;

import java.util.Arrays;
import java.util.List;

/**
 * A message about a review from a user, kept as the note.
 */
public class GeneralNotificationEvent extends BaseReviewNotificationEvent {
    public GeneralNotificationEvent() {
    }

    public GeneralNotificationEvent(User actioner, Review review, String message) {
        super(actioner);
        setReview(review);
        setNote(message);
    }

    public Integer getType() {
        return NotificationManager.TYPE_GENERAL;
    }

    public String getDescription() {
        return "General";
    }

    /**
     * Without a given recipient, the author, moderator and reviewers are told.
     */
    public List<Role> getRolesToNotify() {
        return Arrays.asList(ReviewManager.AUTHOR, ReviewManager.MODERATOR, ReviewManager.REVIEWER);
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getGeneralEmailNotification();
    }
}
