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
}
