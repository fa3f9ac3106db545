/*
 * Narrows the per-review distribution to state change records that move a review into a closed
 * state, and hands the default review manager to the base class.
 */
package com.atlassian.crucible.actions.chart;

import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;

import java.util.Date;

/**
 * A per-review distribution over the reviews closed in the range.
 */
abstract class ClosedReviewSparklineCalculator extends PerReviewSparklineCalculator {

    ClosedReviewSparklineCalculator(Date from, Date to) {
        super(from, to, DefaultReviewManager.get());
    }

    protected boolean includeReview(StateChangeLog log) {
        // A record with no new state is left out before the state lookup.
        return log.getNewState() != null && StateManager.INSTANCE.getStateByName(log.getNewState()).isClosedMetaState();
    }
}
