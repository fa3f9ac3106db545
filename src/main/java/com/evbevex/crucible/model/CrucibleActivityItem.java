package com.evbevex.crucible.model;

/**
 * A review's activity log entry (see {@link LogItem}) as activity streams read it: with its review
 * joined, so that entries can be selected by project.
 */
public class CrucibleActivityItem extends LogItem {
    private Review review;

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }
}
