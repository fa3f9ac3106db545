package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;

/**
 * A user was mentioned in a review comment.
 */
public class MentionUserInReviewCommentNotificationEvent extends MentionUserNotificationEvent {
    public MentionUserInReviewCommentNotificationEvent() {
    }

    public MentionUserInReviewCommentNotificationEvent(Review review, User mentioning, String permId, String url, User mentioned) {
        super(mentioning, permId, url, mentioned);
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_MENTION_USER_IN_REVIEW_COMMENT;
    }

    public String getTemplateName() {
        return "mention-review-comment-notification.ftl";
    }

    public String getEmailSubject() {
        return EmailThreadingHelper.buildSubjectForReview(getReview());
    }

    public String getDescription() {
        return "Mention";
    }
}
