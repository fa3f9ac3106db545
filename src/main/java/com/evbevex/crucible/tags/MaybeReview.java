package com.evbevex.crucible.tags;

import com.evbevex.crucible.model.Review;

/**
 * A review and whether the current user may see it; a review the user may not see is shown
 * without its details.
 */
public class MaybeReview {
    private final Review review;
    private final boolean visible;

    public MaybeReview(Review review, boolean visible) {
        this.review = review;
        this.visible = visible;
    }

    /**
     * @return the review, or null if it does not exist
     */
    public Review getReview() {
        return review;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * @return the review's perma id, or null if it does not exist
     */
    public String getPermaId() {
        return review == null ? null : review.getPermaId();
    }
}
