/*
 * Comment event that, beyond the review, actor and comment ids kept by ReviewCommentEventImpl,
 * records the comment's earlier text and its earlier draft flag, both fixed at construction.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public class CommentUpdatedEventImpl extends ReviewCommentEventImpl implements CommentUpdatedEvent
{
    private final String oldCommentText;
    private final boolean wasDraft;

    public CommentUpdatedEventImpl(PermId<ReviewData> reviewPermId, UserData actioner,
            PermId<CommentData> commentPermId, String oldCommentText, boolean wasDraft)
    {
        super(reviewPermId, actioner, commentPermId);
        this.oldCommentText = oldCommentText;
        this.wasDraft = wasDraft;
    }

    public String getOldMessage()
    {
        return oldCommentText;
    }

    /**
     * Named isWasDraft because it returns the constructor's wasDraft argument unchanged, not the
     * comment's current draft status.
     */
    public boolean isWasDraft()
    {
        return wasDraft;
    }
}
