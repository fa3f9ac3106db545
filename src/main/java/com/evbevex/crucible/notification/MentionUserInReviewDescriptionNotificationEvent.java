/*
 * Event for a user mentioned in a review's objectives. It has the same shape as the review comment
 * mention, with its own type number and template. The subject comes from the review.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;

/**
 * A user was mentioned in the objectives of a review.
 */
public class MentionUserInReviewDescriptionNotificationEvent extends MentionUserNotificationEvent {
    public MentionUserInReviewDescriptionNotificationEvent() {
    }

    public MentionUserInReviewDescriptionNotificationEvent(Review review, User mentioning, String permId, String url, User mentioned) {
        super(mentioning, permId, url, mentioned);
        // getEmailSubject reads this review, so an event made with the no-argument constructor
        // needs setReview first.
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_MENTION_USER_IN_REVIEW_DESCRIPTION;
    }

    public String getTemplateName() {
        return "mention-review-description-notification.ftl";
    }

    public String getEmailSubject() {
        return EmailThreadingHelper.buildSubjectForReview(getReview());
    }

    public String getDescription() {
        return "Mention";
    }
}
