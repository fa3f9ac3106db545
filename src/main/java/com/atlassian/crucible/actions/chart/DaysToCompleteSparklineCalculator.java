/*
 * Values each review by the whole days between its creation and its latest move into a closed
 * state.
 */
package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.Date;

/**
 * The whole days from creation to closing of each review closed in the range.
 */
public class DaysToCompleteSparklineCalculator extends ClosedReviewSparklineCalculator {
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    public DaysToCompleteSparklineCalculator(Date from, Date to) {
        super(from, to);
    }

    protected int getReviewAttribute(Review review) {
        // Starts at creation, so a review with no dated closing change gives 0 days.
        long closed = review.getCreateDate().getTime();
        for (StateChangeLog change : review.getStateChanges()) {
            if (change.getNewState() != null && change.getDateTimeStamp() != null
                    && StateManager.INSTANCE.getStateByName(change.getNewState()).isClosedMetaState()) {
                closed = Math.max(closed, change.getDateTimeStamp());
            }
        }
        // Integer division drops the part day, so a close 36 hours after creation gives 1; after a
        // reopen and a second close, the later close is used.
        return (int) ((closed - review.getCreateDate().getTime()) / MILLIS_PER_DAY);
    }
}
