/*
 * Extends the review value with its detailed parts, built through a Builder that extends
 * ReviewData.Builder. The protected constructor first lets ReviewData take its own fields from the
 * builder, then copies the seven detailed references. Nothing is copied deeply, so the objects
 * passed to the setters are the ones the review later returns. Any part that was never set stays
 * null.
 */
package com.atlassian.crucible.spi.data;

import java.util.Collection;

/**
 * A review with its reviewers, general and versioned comments, items (when asked for), the
 * transitions and actions open to the current user, and comment statistics.
 */
public class DetailedReviewData extends ReviewData {
    private final Reviewers reviewers;
    private final Comments generalComments;
    private final Comments versionedComments;
    private final ReviewItems reviewItems;
    private final Transitions transitions;
    private final Actions actions;
    private final Collection<CommentStats> commentStats;

    /**
     * Reads the builder's private fields directly, which works because Builder is nested in this
     * class.
     */
    protected DetailedReviewData(Builder builder) {
        super(builder);
        this.reviewers = builder.reviewers;
        this.generalComments = builder.generalComments;
        this.versionedComments = builder.versionedComments;
        this.reviewItems = builder.reviewItems;
        this.transitions = builder.transitions;
        this.actions = builder.actions;
        this.commentStats = builder.commentStats;
    }

    public Reviewers getReviewers() {
        return reviewers;
    }

    public Comments getGeneralComments() {
        return generalComments;
    }

    public Comments getVersionedComments() {
        return versionedComments;
    }

    public ReviewItems getReviewItems() {
        return reviewItems;
    }

    public Transitions getTransitions() {
        return transitions;
    }

    public Actions getActions() {
        return actions;
    }

    public Collection<CommentStats> getCommentStats() {
        return commentStats;
    }

    /**
     * Each setter stores its argument and returns this same builder, so calls chain; the setters
     * may be called in any order, and a later call replaces an earlier value.
     */
    public static class Builder extends ReviewData.Builder {
        private Reviewers reviewers;
        private Comments generalComments;
        private Comments versionedComments;
        private ReviewItems reviewItems;
        private Transitions transitions;
        private Actions actions;
        private Collection<CommentStats> commentStats;

        public Builder setReviewers(Reviewers reviewers) {
            this.reviewers = reviewers;
            return this;
        }

        public Builder setGeneralComments(Comments generalComments) {
            this.generalComments = generalComments;
            return this;
        }

        public Builder setVersionedComments(Comments versionedComments) {
            this.versionedComments = versionedComments;
            return this;
        }

        public Builder setReviewItems(ReviewItems reviewItems) {
            this.reviewItems = reviewItems;
            return this;
        }

        public Builder setTransitions(Transitions transitions) {
            this.transitions = transitions;
            return this;
        }

        public Builder setActions(Actions actions) {
            this.actions = actions;
            return this;
        }

        public Builder setCommentStats(Collection<CommentStats> commentStats) {
            this.commentStats = commentStats;
            return this;
        }

        /**
         * Overridden so that this builder yields a DetailedReviewData holding both the inherited
         * review fields and the detailed ones set here.
         */
        @Override
        public DetailedReviewData build() {
            return new DetailedReviewData(this);
        }
    }
}
