/*
 * Holds one review found by the review details search. Every value is set once in the constructor
 * and returned unchanged by its getter, and getType always reports SearchType.REVIEW_DETAILS.
 */
package com.atlassian.fecru.search.reviews;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

import java.util.Date;

/**
 * A review found by the review details search.
 */
public class ReviewDetailsResult implements SearchResult {
    private final String permaId;
    private final String author;
    private final String title;
    private final String objectives;
    private final String summary;
    /**
     * The linked issue and linked reviews are each held as a single string, exactly as given, with
     * no splitting or parsing.
     */
    private final String linkedIssue;
    private final String linkedReviews;
    private final String projectName;
    private final String projectKey;
    private final String defaultRepositoryName;
    /**
     * The Date object passed in is kept and returned itself by getDate, so changing it changes
     * this result.
     */
    private final Date date;

    /**
     * Arguments are stored by position. Ten of the eleven are Strings, with date last, so swapping
     * two of them compiles and stores the wrong values without any error.
     */
    public ReviewDetailsResult(String permaId, String author, String title, String objectives, String summary, String linkedIssue, String linkedReviews, String projectName, String projectKey, String defaultRepositoryName, Date date) {
        this.permaId = permaId;
        this.author = author;
        this.title = title;
        this.objectives = objectives;
        this.summary = summary;
        this.linkedIssue = linkedIssue;
        this.linkedReviews = linkedReviews;
        this.projectName = projectName;
        this.projectKey = projectKey;
        this.defaultRepositoryName = defaultRepositoryName;
        this.date = date;
    }

    public SearchType getType() {
        return SearchType.REVIEW_DETAILS;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getObjectives() {
        return objectives;
    }

    public String getSummary() {
        return summary;
    }

    public String getLinkedIssue() {
        return linkedIssue;
    }

    public String getLinkedReviews() {
        return linkedReviews;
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

    public Date getDate() {
        return date;
    }
}
