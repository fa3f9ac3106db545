/*
 * Holds the state, author, date and due date of a review, each fixed at construction. getType
 * reports SearchType.REVIEW_DETAILS, the same type as ReviewDetailsResult and ReviewPermaIdResult,
 * so the type does not tell these results apart.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

import java.util.Date;

/**
 * The state, author and dates of a review, as the review index holds them.
 */
public class ReviewDevSummaryResult implements SearchResult {
    private final String permaId;
    private final String state;
    private final String author;
    private final Date date;
    /**
     * Kept apart from date and stored as passed, with no check, so it is the same Date object the
     * caller gave.
     */
    private final Date dueDate;

    public ReviewDevSummaryResult(String permaId, String state, String author, Date date, Date dueDate) {
        this.permaId = permaId;
        this.state = state;
        this.author = author;
        this.date = date;
        this.dueDate = dueDate;
    }

    public SearchType getType() {
        return SearchType.REVIEW_DETAILS;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getState() {
        return state;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
