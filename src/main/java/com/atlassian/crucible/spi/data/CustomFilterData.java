/*
 * Holds the criteria of a saved review filter as immutable values: every field is final, the
 * single constructor sets each one once, and the getters return them as stored.
 */
package com.atlassian.crucible.spi.data;

/**
 * A custom review filter: title text, project key, comma-separated state names, role users,
 * whether the roles are or-ed, completion flags and a create date range (0 for no bound).
 */
public class CustomFilterData {
    private final String title;
    private final String project;
    private final String state;
    private final String author;
    private final String creator;
    private final String moderator;
    private final String reviewer;
    private final boolean orRoles;
    /**
     * Boxed, unlike orRoles, so each of the two completion flags can be null as well as true or
     * false.
     */
    private final Boolean complete;
    private final Boolean allReviewersComplete;
    /**
     * Example: fromDate 0 with a set toDate leaves the range open at its start only.
     */
    private final long fromDate;
    private final long toDate;

    public CustomFilterData(String title, String project, String state, String author, String creator, String moderator,
                            String reviewer, boolean orRoles, Boolean complete, Boolean allReviewersComplete,
                            long fromDate, long toDate) {
        this.title = title;
        this.project = project;
        this.state = state;
        this.author = author;
        this.creator = creator;
        this.moderator = moderator;
        this.reviewer = reviewer;
        this.orRoles = orRoles;
        this.complete = complete;
        this.allReviewersComplete = allReviewersComplete;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public String getTitle() {
        return title;
    }

    public String getProject() {
        return project;
    }

    public String getState() {
        return state;
    }

    public String getAuthor() {
        return author;
    }

    public String getCreator() {
        return creator;
    }

    public String getModerator() {
        return moderator;
    }

    public String getReviewer() {
        return reviewer;
    }

    public boolean isOrRoles() {
        return orRoles;
    }

    /**
     * Returns the Boolean as stored, so a caller that unboxes a null result into a boolean gets a
     * NullPointerException; test for null first.
     */
    public Boolean isComplete() {
        return complete;
    }

    /**
     * Same nullable Boolean as isComplete, with the same need to check for null before unboxing.
     */
    public Boolean isAllReviewersComplete() {
        return allReviewersComplete;
    }

    public long getFromDate() {
        return fromDate;
    }

    public long getToDate() {
        return toDate;
    }
}
