/*
 * Base for review events about a single comment: it passes the review id and acting user to
 * ReviewEventImpl and adds the comment's permanent id, which the created, deleted and updated
 * comment events here all reuse.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public class ReviewCommentEventImpl extends ReviewEventImpl implements ReviewCommentEvent
{
    private final PermId<CommentData> commentPermId;

    public ReviewCommentEventImpl(PermId<ReviewData> reviewPermId, UserData actioner, PermId<CommentData> commentPermId)
    {
        super(reviewPermId, actioner);
        this.commentPermId = commentPermId;
    }

    public PermId<CommentData> getCommentId()
    {
        return commentPermId;
    }
}
