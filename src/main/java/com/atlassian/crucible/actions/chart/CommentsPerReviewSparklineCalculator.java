/*
 * Supplies the per-review value of the closed-review distribution: the review's comment count.
 */
package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;

import java.util.Date;

/**
 * The number of published comments in each review closed in the range.
 */
public class CommentsPerReviewSparklineCalculator extends ClosedReviewSparklineCalculator {
    private final CommentManager commentManager;

    public CommentsPerReviewSparklineCalculator(Date from, Date to, CommentManager commentManager) {
        super(from, to);
        this.commentManager = commentManager;
    }

    protected int getReviewAttribute(Review review) {
        // The count comes from the comment manager with the fixed null and false arguments shown;
        // nothing is counted in this class.
        return commentManager.getReviewCommentCount(review, null, false, false, null);
    }
}
