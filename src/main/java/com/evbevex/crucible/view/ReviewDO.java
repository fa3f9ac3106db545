/*
 * Supplies the review pages with what depends on the viewer and on services outside the review.
 * getParticipant resolves the principal to a user by name and asks the review for that user's
 * participation, and getJiraIssueUrl asks the issue service only when the review has a key.
 * getLatestCommentPerUser visits the review's comments once per instance and caches the resulting
 * map.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionClauses;

import java.util.HashMap;
import java.util.Map;

/**
 * A review as its pages show it to the current principal: their participation, the linked issue,
 * each participant's latest comment.
 */
public class ReviewDO {
    private final Review review;
    private final Principal principal;
    private final JiraIssueService jiraIssueService;
    /**
     * Null until the first call of getLatestCommentPerUser; later calls return the same map, so
     * comments posted after that call are not reflected by this instance.
     */
    private Map<User, Comment> latestCommentPerUser;

    public ReviewDO(Review review, Principal principal, JiraIssueService jiraIssueService) {
        this.review = review;
        this.principal = principal;
        this.jiraIssueService = jiraIssueService;
    }

    public Review getReview() {
        return review;
    }

    /**
     * @return the current user's participation in the review, or null
     */
    public ReviewParticipant getParticipant() {
        // Anonymous principals and principals without a user name get null without any user
        // lookup.
        if (Principal.Anonymous.isAnon(principal) || principal.getUserName() == null) {
            return null;
        }
        User user = CrucibleUserManager.getUserByName(principal.getUserName());
        // A name with no matching user also gives null rather than an exception.
        return user == null ? null : review.getParticipant(user);
    }

    public String getJiraIssueKey() {
        return review.getJiraIssueKey();
    }

    /**
     * @return the URL of the linked issue, or null without one
     */
    public String getJiraIssueUrl() {
        String key = review.getJiraIssueKey();
        return key == null ? null : jiraIssueService.getJiraIssueUrl(key, review.getProject());
    }

    /**
     * @return each user's most recent posted comment in the review
     */
    public Map<User, Comment> getLatestCommentPerUser() {
        if (latestCommentPerUser == null) {
            final Map<User, Comment> latest = new HashMap<User, Comment>();
            // Only comments that pass the visibleToAll clause are visited and counted.
            DefaultCommentManager.getInstance().comments(review)
                    .where(DiscussionClauses.visibleToAll())
                    .visit(new CommentOperator() {
                        public void operate(Comment comment) {
                            Comment previous = latest.get(comment.getUser());
                            // The strict less-than keeps the comment seen first when two share a
                            // create time: with a stored comment at 1000, another at 1000 leaves
                            // it in place, while one at 1500 replaces it.
                            if (previous == null || previous.getCreateDateTime() < comment.getCreateDateTime()) {
                                latest.put(comment.getUser(), comment);
                            }
                        }
                    });
            // The field is assigned only after the visit finishes, so an exception during the
            // visit leaves it null and the next call starts over.
            latestCommentPerUser = latest;
        }
        return latestCommentPerUser;
    }
}
