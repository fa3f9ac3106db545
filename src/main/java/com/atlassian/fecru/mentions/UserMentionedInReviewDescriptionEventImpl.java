/*
 * A mention in a review's description, carrying only the review's PermId beyond the shared mention
 * fields, since no comment is involved. accept routes the event to
 * visitUserMentionedInReviewDescription and returns the visitor's result.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.event.UserMentionedEventVisitor;
import com.atlassian.fisheye.event.UserMentionedInReviewDescriptionEvent;

public class UserMentionedInReviewDescriptionEventImpl extends UserMentionedEventImpl implements UserMentionedInReviewDescriptionEvent {
    private final PermId<ReviewData> reviewId;

    public UserMentionedInReviewDescriptionEventImpl(String mentionedUserName, UserData actioner, String url,
            PermId<ReviewData> reviewId) {
        super(mentionedUserName, actioner, url);
        this.reviewId = reviewId;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public <T> T accept(UserMentionedEventVisitor<T> visitor) {
        return visitor.visitUserMentionedInReviewDescription(this);
    }
}
