/*
 * A mention in a comment on a review, carrying the review's PermId and the comment's PermId on top
 * of the shared mention fields. accept routes the event to visitUserMentionedInReviewComment, so a
 * visitor can tell it apart from a changeset-comment mention, which has no review id.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.event.UserMentionedEventVisitor;
import com.atlassian.fisheye.event.UserMentionedInReviewCommentEvent;

public class UserMentionedInReviewCommentEventImpl extends UserMentionedEventImpl implements UserMentionedInReviewCommentEvent {
    private final PermId<ReviewData> reviewId;
    private final PermId<CommentData> commentId;

    public UserMentionedInReviewCommentEventImpl(String mentionedUserName, UserData actioner, String url,
            PermId<ReviewData> reviewId, PermId<CommentData> commentId) {
        super(mentionedUserName, actioner, url);
        this.reviewId = reviewId;
        this.commentId = commentId;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public PermId<CommentData> getCommentId() {
        return commentId;
    }

    /**
     * Dispatches on this concrete type and returns whatever the visitor computes.
     */
    public <T> T accept(UserMentionedEventVisitor<T> visitor) {
        return visitor.visitUserMentionedInReviewComment(this);
    }
}
