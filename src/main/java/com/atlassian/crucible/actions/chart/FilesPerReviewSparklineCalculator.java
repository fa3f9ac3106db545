package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.Review;

import java.util.Date;

/**
 * The number of file revisions in each review closed in the range.
 */
public class FilesPerReviewSparklineCalculator extends ClosedReviewSparklineCalculator {

    public FilesPerReviewSparklineCalculator(Date from, Date to) {
        super(from, to);
    }

    protected int getReviewAttribute(Review review) {
        return review.getFrxs().size();
    }
}
