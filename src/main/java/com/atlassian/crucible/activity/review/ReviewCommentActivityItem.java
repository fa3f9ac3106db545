/*
 * Wraps one review comment as an activity item of type review-comment, dated at the comment's last
 * update; the review is read through the comment.
 */
package com.atlassian.crucible.activity.review;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

/**
 * A comment posted in a review, dated when it was last updated.
 */
public class ReviewCommentActivityItem extends BaseReviewActivityItem {
    public static final String TYPE = "review-comment";

    private final Comment comment;

    public ReviewCommentActivityItem(Comment comment) {
        super(comment.getUpdatedDate());
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }

    public Review getReview() {
        return comment.getReview();
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Built from the type and the comment id: comment 42 gives "review-comment:42".
     */
    public String getOpaqueId() {
        return TYPE + ":" + comment.getId();
    }
}
