/*
 * Sends a reminder about a review to chosen users, and by default to the review's active
 * reviewers. doNotify() without arguments expands to that default collection, and each user
 * becomes a recipient through createAndAddRecipient. No roles are listed, delivery is always
 * immediate, and shouldNotify accepts only Crucible-enabled users.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Event for sending reminders to people who need to complete their review of a review.
 */
public class ReviewReminderNotificationEvent extends BaseReviewNotificationEvent {


    public ReviewReminderNotificationEvent() {
    }

    public ReviewReminderNotificationEvent(User createUser, Review review) {
        super(createUser);
        setReview(review);
    }


    public Integer getType() {
        return NotificationManager.TYPE_REMINDER;
    }

    public String getDescription() {
        return "TODO";
    }

    public void doNotify() {
        doNotify(getDefaultRecipients());
    }

    public void doNotify(Collection<User> users) {
        for (User user : users) {
            createAndAddRecipient(user);
        }
    }

    public Collection<User> getDefaultRecipients() {
        return getReview().getActiveReviewers();
    }

    public List<Role> getRolesToNotify() {
        return Collections.emptyList();
    }

    public Integer getEmailNotificationPref(User user) {
        // The user's profile is ignored: reminders are always delivered immediately.
        return DeliverySchedule.IMMEDIATE;
    }

    public void setMessage(String message) {
        // The reminder text is kept in the event's note.
        setNote(message);
    }

    protected boolean shouldNotify(User user) {
        return user.isCrucibleEnabled();
    }
}
