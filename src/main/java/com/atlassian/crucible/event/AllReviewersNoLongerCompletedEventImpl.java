/*
 * Review event that adds nothing to its base: the constructor hands the review's permanent id and
 * acting user straight to ReviewEventImpl, so only its type tells it apart.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fecru.user.User;

public class AllReviewersNoLongerCompletedEventImpl extends ReviewEventImpl implements AllReviewersNoLongerCompletedEvent
{
    @SuppressWarnings("unused")
    private transient User initiator;

    public AllReviewersNoLongerCompletedEventImpl(PermId<ReviewData> reviewPermaId, UserData actioner)
    {
        super(reviewPermaId, actioner);
    }
}
