/*
 * Final review event carrying only the review's permanent id and acting user, both held by
 * ReviewEventImpl; its type alone marks it.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public final class ReviewCreatedEventImpl extends ReviewEventImpl implements ReviewCreatedEvent
{
    public ReviewCreatedEventImpl(PermId<ReviewData> reviewPermId, UserData actioner)
    {
        super(reviewPermId, actioner);
    }
}
