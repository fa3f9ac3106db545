/*
 * Wraps one review as a row of a review list, exposing its fields and some derived counts for
 * display. Most getters pass straight through to the wrapped review, and the reviewer counts are
 * the sizes of its active and completed reviewer sets. Comment counts are queried through the
 * default comment manager and cached on the instance, so a row reports the counts from its first
 * call. The read and unread counts and the commenting check depend on the user returned by
 * TotalityFilter.getCurrentUser.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.tags.MaybeReview;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.Date;
import java.util.Set;

public class ReviewRowDetail {

    /**
     * Built on the first getMaybeReview call, with the flag true, and reused after that.
     */
    private MaybeReview maybeReview = null;
    private final Review review;

    public ReviewRowDetail(Review review) {
        this.review = review;
    }


    public Review getReview() {
        return review;
    }


    public MaybeReview getMaybeReview() {
        if (maybeReview == null) {
            maybeReview = new MaybeReview(getReview(), true);
        }
        return maybeReview;
    }

    public String getPermaId() {
        return review.getPermaId();
    }

    public Integer getId() {
        return review.getId();
    }

    public String getName() {
        return review.getName();
    }

    public String getDescription() {
        return review.getDescription();
    }


    public Date getCreateDate() {
        return review.getCreateDate();
    }

    public String getState() {
        return review.getStateName();
    }

    public boolean isClosedState() {
        // Exact, case-sensitive comparison of the state name, so getStateName must not return null
        // here; the two checks below work the same way.
        return getState().equals("Closed");
    }

    public boolean isDraftState() {
        return getState().equals("Draft");
    }

    public boolean isApprovalState() {
        return getState().equals("Approval");
    }

    public User getAuthor() {
        return review.getAuthor();
    }

    public User getModerator() {
        return review.getModerator();
    }

    public boolean isModerated() {
        return review.isModerated();
    }


    public User getCreator() {
        return review.getCreator();
    }

    public int getActiveCount() {
        return getActiveReviewers().size();
    }

    public Set<User> getActiveReviewers() {
        return getReview().getActiveReviewers();
    }

    public Set<User> getCompletedReviewers() {
        return getReview().getCompletedReviewers();
    }

    public int getCompletedCount() {
        return getCompletedReviewers().size();
    }

    public int getFileCount() {
        // Runs a Hibernate collection filter "select count(*)" over the review's frxs collection
        // in the current session, then reads the single result as a Number. The query runs on
        // every call, because nothing is cached.
        return ((Number) HibernateUtil.currentSession().createFilter(review.getFrxs(), "select count(*)").list().get(0)).intValue();
    }

    public int getCountReviewers() {
        // Adds the two set sizes, so a user found in both sets is counted twice.
        return getCompletedCount() + getActiveCount();
    }

    /**
     * Null until the first getReviewCommentCount call, then held for the life of this row.
     */
    private Integer reviewCommentCount = null;

    public int getReviewCommentCount() {
        if(reviewCommentCount == null) { 
            reviewCommentCount = getReviewCommentCount(DefaultCommentManager.getInstance(),review);
        }
        return reviewCommentCount;
    }

    private  Integer readReviewCommentCount = null;
    public int getReadReviewCommentCount() {
        // When there are no visible comments, the read count is fixed at zero without a query.
        if (getReviewCommentCount() == 0) {
            readReviewCommentCount = 0;
        }
        if (readReviewCommentCount == null) {
            // Counts comments that are visible to all and read by the current user. The visibility
            // clause matches the total count, so subtracting the two gives the unread count.
            readReviewCommentCount = DefaultCommentManager.getInstance().comments(review)
                    .where(DiscussionClauses.and(
                            DiscussionClauses.visibleToAll(),
                            DiscussionClauses.read(TotalityFilter.getCurrentUser())
                    )).count();
        }
        return readReviewCommentCount;
    }

    public static int getReviewCommentCount(CommentManager commentManager, Review review) {
        // Static so it can count for a review without building a row; only comments visible to all
        // are counted.
        return commentManager.comments(review).where(DiscussionClauses.visibleToAll()).count();
    }

    public int getUnreadReviewCommentCount() {
        // Unread counts are reported only when the current user may comment and the review is not
        // a snippet, and are 0 otherwise. For example, 12 visible comments with 9 read gives 3.
        boolean isRead = isCommentingAllowed() && !review.isSnippet();
        return isRead ? getReviewCommentCount() - getReadReviewCommentCount() : 0;
    }

    public boolean isCommentingAllowed() {
        return getReview().checkUserCanComment(TotalityFilter.getCurrentUser());
    }
}
