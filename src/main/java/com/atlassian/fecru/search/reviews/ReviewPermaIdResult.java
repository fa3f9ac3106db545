package com.atlassian.fecru.search.reviews;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

/**
 * The id of a review found by a review search.
 */
public class ReviewPermaIdResult implements SearchResult {
    private final String permaId;

    public ReviewPermaIdResult(String permaId) {
        this.permaId = permaId;
    }

    public SearchType getType() {
        return SearchType.REVIEW_DETAILS;
    }

    public String getPermaId() {
        return permaId;
    }
}
