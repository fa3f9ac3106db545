package com.evbevex.crucible.model.discussion;

/**
 * Browses the discussions on one file of a review: whole-file (FRX) comments and inline comments.
 * Without an include call, both kinds are browsed.
 */
public interface FRXDiscussionBrowser extends DiscussionBrowser {
    FRXDiscussionBrowser where(DiscussionClause clause);

    FRXDiscussionBrowser includeFRXComments();

    FRXDiscussionBrowser includeInlineComments();
}
