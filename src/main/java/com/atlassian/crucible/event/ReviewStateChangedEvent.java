package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;

/**
 * A review moved from one state to another through a transition.
 */
public interface ReviewStateChangedEvent extends ReviewEvent {
    ReviewService.Action getAction();

    ReviewData.State getOldState();

    ReviewData.State getNewState();
}
