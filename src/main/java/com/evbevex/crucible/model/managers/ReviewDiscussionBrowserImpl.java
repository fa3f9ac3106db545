/*
 * Adapts inherited DiscussionBrowserImpl steps to the fluent ReviewDiscussionBrowser interface.
 * Each method calls one inherited step and returns this, so calls can be chained.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.discussion.DiscussionClause;
import com.evbevex.crucible.model.discussion.ReviewDiscussionBrowser;

/**
 * Browser of a review's discussions; see {@link DiscussionBrowserImpl}.
 */
abstract class ReviewDiscussionBrowserImpl extends DiscussionBrowserImpl implements ReviewDiscussionBrowser {
    /**
     * It returns the narrower ReviewDiscussionBrowserImpl type, so a chain that starts with where
     * keeps the review-specific methods.
     */
    public ReviewDiscussionBrowserImpl where(DiscussionClause clause) {
        super.where(clause);
        return this;
    }

    public ReviewDiscussionBrowser includeReviewComments() {
        includeReview();
        return this;
    }

    public ReviewDiscussionBrowser includeFRXComments() {
        includeFRX();
        return this;
    }

    public ReviewDiscussionBrowser includeInlineComments() {
        includeInline();
        return this;
    }

    public ReviewDiscussionBrowser prune() {
        pruneUnmatched();
        return this;
    }
}
