/*
 * Holds the two values every review event shares. Both are fixed in the constructor and returned
 * unchanged by the getters, and subclasses add their own data on top through super(reviewId,
 * actioner).
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Base of the review events: the review's id and the user who acted.
 */
public class ReviewEventImpl implements ReviewEvent {
    private final PermId<ReviewData> reviewId;
    private final UserData actioner;

    public ReviewEventImpl(PermId<ReviewData> reviewId, UserData actioner) {
        this.reviewId = reviewId;
        this.actioner = actioner;
    }

    public PermId<ReviewData> getReviewId() {
        return reviewId;
    }

    public UserData getActioner() {
        return actioner;
    }

    @Override
    public String toString() {
        // Shows the concrete class name and the review id in brackets, for example
        // ReviewerUncompletedEventImpl[...]; the actioner is left out.
        return getClass().getSimpleName() + "[" + reviewId + "]";
    }
}
