/*
 * Holds one review comment found by the review comment search. Every value is set once in the
 * constructor and returned unchanged by its getter, and getType always reports
 * SearchType.REVIEW_COMMENTS. The first three values describe the review, and the comment's own
 * author, text, flags, id and date follow.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

import java.util.Date;

/**
 * A review comment found by the review comment search.
 */
public class ReviewCommentResult implements SearchResult {
    private final String permaId;
    private final String reviewAuthor;
    private final String reviewTitle;
    private final String commentAuthor;
    private final String commentText;
    private final boolean defect;
    private final boolean draft;
    private final int commentId;
    /**
     * The Date object passed in is kept and returned itself by getDate, so changing that object
     * changes this result.
     */
    private final Date date;
    private final String projectName;
    private final String projectKey;
    private final String defaultRepositoryName;

    /**
     * Arguments are stored strictly by position. Many share a type, such as the String names and
     * the two booleans defect and draft, so swapping two of them still compiles and silently
     * stores the wrong values.
     */
    public ReviewCommentResult(String permaId, String reviewAuthor, String reviewTitle, String commentAuthor, String commentText, boolean defect, boolean draft, int commentId, Date date, String projectName, String projectKey, String defaultRepositoryName) {
        this.permaId = permaId;
        this.reviewAuthor = reviewAuthor;
        this.reviewTitle = reviewTitle;
        this.commentAuthor = commentAuthor;
        this.commentText = commentText;
        this.defect = defect;
        this.draft = draft;
        this.commentId = commentId;
        this.date = date;
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public SearchType getType() {
        return SearchType.REVIEW_COMMENTS;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getReviewAuthor() {
        return reviewAuthor;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public String getCommentAuthor() {
        return commentAuthor;
    }

    public String getCommentText() {
        return commentText;
    }

    public boolean isDefect() {
        return defect;
    }

    public boolean isDraft() {
        return draft;
    }

    public int getCommentId() {
        return commentId;
    }

    public Date getDate() {
        return date;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }
}
