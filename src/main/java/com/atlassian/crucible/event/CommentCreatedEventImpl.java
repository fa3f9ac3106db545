/*
 * Comment event with no state of its own: the review id, acting user and comment id all go to
 * ReviewCommentEventImpl, so only its type distinguishes it.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public class CommentCreatedEventImpl extends ReviewCommentEventImpl implements CommentCreatedEvent
{
    public CommentCreatedEventImpl(PermId<ReviewData> reviewPermId, UserData actioner, PermId<CommentData> commentPermId)
    {
        super(reviewPermId, actioner, commentPermId);
    }
}
