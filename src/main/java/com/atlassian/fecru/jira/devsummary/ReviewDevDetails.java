/*
 * Groups the value types a development summary is built from: a user that holds only a username, a
 * reviewer that pairs a user with a completion flag, and the details of one review. The outer
 * class cannot be created and serves as a namespace. Reviewer has a private constructor, so the
 * two static factories are the only way to make one. UsernameToUserFunction is a Guava Function
 * that turns usernames into users, for example when transforming a list of names.
 */
package com.atlassian.fecru.jira.devsummary;

import com.google.common.base.Function;

import java.util.Date;
import java.util.List;

/**
 * The review facts shown in an issue's development summary, read back from the review index.
 */
public class ReviewDevDetails {

    /**
     * Private, so only the nested types and the static factories are used.
     */
    private ReviewDevDetails() {
    }

    /**
     * The factory chosen fixes the completed flag: this one sets it to true, and the next one sets
     * it to false.
     */
    public static Reviewer newCompleteReviewer(DevDetailsUser user) {
        return new Reviewer(user, true);
    }

    public static Reviewer newIncompleteReviewer(DevDetailsUser user) {
        return new Reviewer(user, false);
    }

    /**
     * A user named in the summary (author, moderator or reviewer).
     */
    public static class DevDetailsUser {
        private final String username;

        public DevDetailsUser(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        /**
         * A null username (e.g. a review without a moderator) gives a null user.
         */
        public static class UsernameToUserFunction implements Function<String, DevDetailsUser> {
            public DevDetailsUser apply(String username) {
                return username == null ? null : new DevDetailsUser(username);
            }
        }
    }

    public static class Reviewer {
        /**
         * Not checked, so it is null when a factory is handed a null user.
         */
        private final DevDetailsUser user;
        private final boolean completed;

        private Reviewer(DevDetailsUser user, boolean completed) {
            this.user = user;
            this.completed = completed;
        }

        public DevDetailsUser getUser() {
            return user;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    /**
     * A plain holder with final fields and no checks. The dates, users and reviewer list are kept
     * by reference, so whoever passed in the list can still change it.
     */
    public static class ReviewDetails {
        private final String id;
        private final String state;
        private final String title;
        private final Date dueDate;
        private final Date lastModified;
        private final int commentCount;
        private final DevDetailsUser author;
        /**
         * Can be null, for example when UsernameToUserFunction was given a null username.
         */
        private final DevDetailsUser moderator;
        private final List<Reviewer> reviewers;

        public ReviewDetails(String id, String state, String title, Date dueDate, Date lastModified, int commentCount,
                             DevDetailsUser author, DevDetailsUser moderator, List<Reviewer> reviewers) {
            this.id = id;
            this.state = state;
            this.title = title;
            this.dueDate = dueDate;
            this.lastModified = lastModified;
            this.commentCount = commentCount;
            this.author = author;
            this.moderator = moderator;
            this.reviewers = reviewers;
        }

        public String getId() {
            return id;
        }

        public String getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }

        public Date getDueDate() {
            return dueDate;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public DevDetailsUser getAuthor() {
            return author;
        }

        public DevDetailsUser getModerator() {
            return moderator;
        }

        public List<Reviewer> getReviewers() {
            return reviewers;
        }
    }
}
