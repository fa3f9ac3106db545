package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

/**
 * Base of the events about a comment on a review (new comments and replies).
 */
public abstract class ReviewCommentNotificationEvent extends BaseReviewNotificationEvent {
    protected ReviewCommentNotificationEvent() {
    }

    protected ReviewCommentNotificationEvent(User actioner, Review review) {
        super(actioner);
        setReview(review);
    }

    /**
     * @return the comment, or null when it has been deleted
     */
    public abstract Comment getComment();

    /**
     * @return when the comment (or reply) last changed
     */
    public abstract Long getLatestChangeTime();

    /**
     * @return the text shown below the comment in the e-mail, such as the file it is on
     */
    public String getBody() {
        return "";
    }
}
