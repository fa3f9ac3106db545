/*
 * Event for a user mentioned in a review comment. The base class keeps the comment's perma id as
 * the note and sends to the mentioned user alone. This subclass also holds the review, which the
 * e-mail subject is built from.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;

/**
 * A user was mentioned in a review comment.
 */
public class MentionUserInReviewCommentNotificationEvent extends MentionUserNotificationEvent {
    public MentionUserInReviewCommentNotificationEvent() {
    }

    public MentionUserInReviewCommentNotificationEvent(Review review, User mentioning, String permId, String url, User mentioned) {
        super(mentioning, permId, url, mentioned);
        // The review must be set before getEmailSubject is called, because the subject is built
        // from it.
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

    /**
     * @return the comment holding the mention, found by the perma id kept as the note
     */
    public Comment getComment() {
        // The comment is fetched from the comment manager on each call, by the perma id kept in
        // the note.
        return DefaultCommentManager.getInstance().getByPermId(new PermId<CommentData>(getPermId()));
    }
}
