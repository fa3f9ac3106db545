/*
 * Builds DiscussionClause objects as anonymous classes that capture their arguments. and and not
 * combine simpler clauses, as draft(User) and unread do. Only depth(int) looks at the depth
 * argument; the other clauses test the comment alone, and and and not just pass the depth through.
 */
package com.evbevex.crucible.model.discussion;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;

/**
 * The conditions a {@link DiscussionBrowser} can select comments by.
 */
public class DiscussionClauses {
    /**
     * Only the static factories are meant to be used, so no instances are made.
     */
    private DiscussionClauses() {
    }

    /**
     * Stops at the first clause that fails, so later clauses are not evaluated for that comment.
     * With no clauses at all, every comment matches.
     */
    public static DiscussionClause and(final DiscussionClause... clauses) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                for (DiscussionClause clause : clauses) {
                    if (!clause.matches(comment, depth)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Inverts the clause for the same comment and depth.
     */
    public static DiscussionClause not(final DiscussionClause clause) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return !clause.matches(comment, depth);
            }
        };
    }

    /**
     * Posted and not deleted.
     */
    public static DiscussionClause visibleToAll() {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isVisibleToAll();
            }
        };
    }

    /**
     * Visible to all, or a draft of the user.
     */
    public static DiscussionClause visibleTo(final User user) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isVisible(user);
            }
        };
    }

    /**
     * A draft by any author; draft(User) narrows this to one author.
     */
    public static DiscussionClause draft() {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isDraft();
            }
        };
    }

    /**
     * A draft of the user.
     */
    public static DiscussionClause draft(User user) {
        // For a user bob, this matches only comments that are drafts and whose user equals bob.
        return and(draft(), author(user));
    }

    public static DiscussionClause deleted() {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isDeleted();
            }
        };
    }

    public static DiscussionClause defect() {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isDefectRaised();
            }
        };
    }

    public static DiscussionClause hasJira() {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                // A null key and an empty key both count as no issue.
                return comment.getJiraIssueKey() != null && comment.getJiraIssueKey().length() > 0;
            }
        };
    }

    public static DiscussionClause author(final User user) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                // A null user matches nothing, even a comment whose own user is null. Matching
                // relies on User.equals.
                return user != null && user.equals(comment.getUser());
            }
        };
    }

    public static DiscussionClause read(final User user) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                return comment.isRead(user);
            }
        };
    }

    public static DiscussionClause unread(User user) {
        // Matches whatever Comment.isRead reports false for this user.
        return not(read(user));
    }

    public static DiscussionClause depth(final int wanted) {
        return new DiscussionClause() {
            public boolean matches(Comment comment, int depth) {
                // depth(0) selects each discussion's first comment. depth(1) selects only direct
                // replies to it, not deeper ones.
                return depth == wanted;
            }
        };
    }
}
