/*
 * Answers an autocomplete request for reviews. setQ and setLimit store the search input, execute
 * runs a term search and resolves each hit to its Review, and getMatches returns the result.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Review;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReviewFinderAjaxAction extends BaseAction implements AjaxAutocompleter<Review> {

    private boolean disableLockedReviews;

    private String query;
    private int limit = 10;

    private Collection<Review> matchedReviews;

    public boolean isDisableLockedReviews() {
        return disableLockedReviews;
    }

    public void setDisableLockedReviews(final boolean disableLockedReviews) {
        this.disableLockedReviews = disableLockedReviews;
    }

    public void setQ(final String q) {
        query = q;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public Collection<Review> getMatches() {
        // Null until execute has run.
        return matchedReviews;
    }

    @RequireSecurityToken(false)
    public String execute() {
        matchedReviews = new ArrayList<Review>();
        // Asks the search service for at most limit results starting at offset 0. Each result is
        // looked up by its perma id through reviewManager to get the full Review, keeping the
        // search order.
        final List<ReviewData> reviewDatas = searchService.searchReviewForTerm(query, 0, limit, null);
        for (ReviewData reviewData : reviewDatas) {
            matchedReviews.add(reviewManager.getReviewByPermaId(reviewData.getPermaId().getId()));
        }
        return SUCCESS;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }
}
