/*
 * Holds the fields of one review as final values set once from a Builder. Callers chain the
 * Builder setters, each of which returns the same builder, then call build(), which hands the
 * builder to the protected constructor that copies every field across. Fields never set stay null,
 * including the boxed Boolean and Integer ones, so null means "not given" throughout. The class
 * has no setters, so a review's data can only change by building a new object.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;
import java.util.Set;

/**
 * A review as the services show it. Made with {@link Builder}; {@link DetailedReviewData} adds
 * reviewers, comments, items, transitions and actions.
 */
public class ReviewData {
    /**
     * The states a review can be in.
     */
    public enum State {
        /**
         * Constants keep this declared order, so ordinal() and values() follow it; adding or
         * moving one shifts every later ordinal.
         */
        Draft, Approval, Review, Summarize, Closed, Dead, Rejected, Unknown, OpenSnippet, ClosedSnippet
    }

    /**
     * A review proper, or a snippet (a review of a pasted piece of text).
     */
    public enum ReviewType {
        REVIEW, SNIPPET
    }

    /**
     * Builder.setPermaId wraps the id into a PermId typed to ReviewData, while parentReview below
     * arrives already wrapped.
     */
    private final PermId<ReviewData> permaId;
    /**
     * Kept as the very Set passed to the builder, not a copy, so a caller who changes that set
     * afterwards changes what getPermaIdHistory returns.
     */
    private final Set<String> permaIdHistory;
    private final String projectKey;
    private final String name;
    private final String description;
    private final UserData author;
    private final UserData moderator;
    private final UserData creator;
    private final String summary;
    private final State state;
    private final ReviewType type;
    /**
     * Boxed so it can be null when the builder never set it; unboxing the getter's null result
     * into a boolean throws NullPointerException.
     */
    private final Boolean allowReviewersToJoin;
    private final PermId<ReviewData> parentReview;
    private final Date createDate;
    private final Date closeDate;
    private final Date dueDate;
    private final Date reminderDate;
    /**
     * Boxed for the same reason as allowReviewersToJoin, so null here means unset.
     */
    private final Integer metricsVersion;
    private final String jiraIssueKey;

    /**
     * Protected so that a subclass can pass its own builder up; it reads the Builder's private
     * fields directly, which Java allows because Builder is nested in this class.
     */
    protected ReviewData(Builder builder) {
        this.permaId = builder.permaId;
        this.permaIdHistory = builder.permaIdHistory;
        this.projectKey = builder.projectKey;
        this.name = builder.name;
        this.description = builder.description;
        this.author = builder.author;
        this.moderator = builder.moderator;
        this.creator = builder.creator;
        this.summary = builder.summary;
        this.state = builder.state;
        this.type = builder.type;
        this.allowReviewersToJoin = builder.allowReviewersToJoin;
        this.parentReview = builder.parentReview;
        this.createDate = builder.createDate;
        this.closeDate = builder.closeDate;
        this.dueDate = builder.dueDate;
        this.reminderDate = builder.reminderDate;
        this.metricsVersion = builder.metricsVersion;
        this.jiraIssueKey = builder.jiraIssueKey;
    }

    public PermId<ReviewData> getPermaId() {
        return permaId;
    }

    public Set<String> getPermaIdHistory() {
        return permaIdHistory;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public UserData getAuthor() {
        return author;
    }

    public UserData getModerator() {
        return moderator;
    }

    public UserData getCreator() {
        return creator;
    }

    public String getSummary() {
        return summary;
    }

    public State getState() {
        return state;
    }

    public ReviewType getType() {
        return type;
    }

    public Boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public PermId<ReviewData> getParentReview() {
        return parentReview;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public Integer getMetricsVersion() {
        return metricsVersion;
    }

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    /**
     * Collects the fields of a review; {@link #build()} makes the data object.
     */
    public static class Builder {
        /**
         * Every field starts null and keeps whatever the last setter call put there. build() does
         * not reset the fields, so one builder can make several objects, each taking the values
         * the fields hold at that call.
         */
        private PermId<ReviewData> permaId;
        private Set<String> permaIdHistory;
        private String projectKey;
        private String name;
        private String description;
        private UserData author;
        private UserData moderator;
        private UserData creator;
        private String summary;
        private State state;
        private ReviewType type;
        private Boolean allowReviewersToJoin;
        private PermId<ReviewData> parentReview;
        private Date createDate;
        private Date closeDate;
        private Date dueDate;
        private Date reminderDate;
        private Integer metricsVersion;
        private String jiraIssueKey;

        public Builder setPermaId(String permaId) {
            // A null id stays null rather than being wrapped, so omitting this call and passing
            // null both leave getPermaId() returning null; any other string is wrapped as given.
            this.permaId = permaId == null ? null : new PermId<ReviewData>(permaId);
            return this;
        }

        public Builder setPermaIdHistory(Set<String> permaIdHistory) {
            this.permaIdHistory = permaIdHistory;
            return this;
        }

        public Builder setProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setAuthor(UserData author) {
            this.author = author;
            return this;
        }

        public Builder setModerator(UserData moderator) {
            this.moderator = moderator;
            return this;
        }

        public Builder setCreator(UserData creator) {
            this.creator = creator;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setState(State state) {
            this.state = state;
            return this;
        }

        public Builder setType(ReviewType type) {
            this.type = type;
            return this;
        }

        public Builder setAllowReviewersToJoin(Boolean allowReviewersToJoin) {
            this.allowReviewersToJoin = allowReviewersToJoin;
            return this;
        }

        /**
         * Unlike setPermaId, this takes a ready PermId, so no null check or wrapping happens here.
         */
        public Builder setParentReview(PermId<ReviewData> parentReview) {
            this.parentReview = parentReview;
            return this;
        }

        public Builder setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder setCloseDate(Date closeDate) {
            this.closeDate = closeDate;
            return this;
        }

        public Builder setDueDate(Date dueDate) {
            this.dueDate = dueDate;
            return this;
        }

        public Builder setReminderDate(Date reminderDate) {
            this.reminderDate = reminderDate;
            return this;
        }

        public Builder setMetricsVersion(Integer metricsVersion) {
            this.metricsVersion = metricsVersion;
            return this;
        }

        public Builder setJiraIssueKey(String jiraIssueKey) {
            this.jiraIssueKey = jiraIssueKey;
            return this;
        }

        /**
         * Makes a new ReviewData on each call from the builder's current fields; no field is
         * checked, so a review without an id, name or state still builds.
         */
        public ReviewData build() {
            return new ReviewData(this);
        }
    }
}
