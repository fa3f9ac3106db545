/*
 * Review event recording a review's state before and after a change, plus the action behind it;
 * both states are stored as given, while the action arrives as a string and is converted once in
 * the constructor.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ReviewService;

public class ReviewStateChangedEventImpl extends ReviewEventImpl implements ReviewStateChangedEvent
{
    private final ReviewData.State oldState;
    private final ReviewData.State newState;
    private final ReviewService.Action action;

    public ReviewStateChangedEventImpl(PermId<ReviewData> reviewId, ReviewData.State oldState,
                                       ReviewData.State newState, String action, UserData actioner)
    {
        super(reviewId, actioner);
        this.oldState = oldState;
        this.newState = newState;
        // Conversion happens here, so getAction returns the already-resolved ReviewService.Action;
        // what an unrecognised string yields is decided by getByActionString.
        this.action = ReviewService.Action.getByActionString(action);
    }

    public ReviewService.Action getAction()
    {
        return action;
    }

    public ReviewData.State getOldState()
    {
        return oldState;
    }

    public ReviewData.State getNewState()
    {
        return newState;
    }
}
