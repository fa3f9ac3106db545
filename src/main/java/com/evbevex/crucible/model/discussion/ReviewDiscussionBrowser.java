package com.evbevex.crucible.model.discussion;

/**
 * Browses the discussions of a review: general comments and the comments on its files. Without an
 * include call, all kinds are browsed.
 */
public interface ReviewDiscussionBrowser extends DiscussionBrowser {
    ReviewDiscussionBrowser where(DiscussionClause clause);

    ReviewDiscussionBrowser includeReviewComments();

    ReviewDiscussionBrowser includeFRXComments();

    ReviewDiscussionBrowser includeInlineComments();

    /**
     * Skips the replies of a comment that fails the clauses, so a discussion is followed only
     * below comments that match.
     */
    ReviewDiscussionBrowser prune();
}
