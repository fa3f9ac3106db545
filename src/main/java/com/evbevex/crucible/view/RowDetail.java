/*
 * Presents one Review as a row of a review list, passing through its fields and computing counts
 * on demand. MaybeReview and the two comment counts are computed on first access and cached in
 * this object. The file count runs a Hibernate collection-filter query on every call. The unread
 * count is the number of comments visible to all minus those the current user has read.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.tags.MaybeReview;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.Date;
import java.util.Set;

public class RowDetail {
    /**
     * Created lazily on first getMaybeReview call, then reused.
     */
    private MaybeReview maybeReview = null;

    private final Review review;

    public RowDetail(Review review) {
        this.review = review;
    }

    public Review getReview() {
        return review;
    }

    public MaybeReview getMaybeReview() {
        if (maybeReview == null)
            maybeReview = new MaybeReview(getReview(), true);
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

    /**
     * Compares the review's state name as a string, so the state name must not be null.
     */
    public boolean isClosedState() {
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
        // A count(*) collection filter over the review's frxs returns a single numeric row, which
        // becomes an int.
        return ((Number) HibernateUtil.currentSession().createFilter(review.getFrxs(), "select count(*)").list().get(0)).intValue();
    }

    /**
     * Sum of active and completed reviewers, each read from the review's sets.
     */
    public int getCountReviewers() {
        return getCompletedCount() + getActiveCount();
    }

    /**
     * Cached after the first call and never recomputed for this row.
     */
    private Integer reviewCommentCount = null;

    public int getReviewCommentCount() {
        if (reviewCommentCount == null) {
            reviewCommentCount = DefaultCommentManager.getInstance().comments(review).where(DiscussionClauses.visibleToAll()).count();
        }

        return reviewCommentCount;
    }

    /**
     * Depends on the current user at the time of the first call; later calls reuse that value.
     */
    private Integer readReviewCommentCount = null;

    public int getReadReviewCommentCount() {
        if (readReviewCommentCount == null) {
            readReviewCommentCount = DefaultCommentManager.getInstance().comments(review).where(
                    DiscussionClauses.and(
                            DiscussionClauses.visibleToAll(),
                            DiscussionClauses.read(TotalityFilter.getCurrentUser())
                    )).count();
        }

        return readReviewCommentCount;
    }

    /**
     * Zero when the current user cannot comment or the review is a snippet; otherwise, with 10
     * visible comments and 7 read, it gives 3.
     */
    public int getUnreadReviewCommentCount() {
        return isCommentingAllowed() && !review.isSnippet() ? (getReviewCommentCount() - getReadReviewCommentCount()) : 0;
    }

    public boolean isCommentingAllowed() {
        return getReview().checkUserCanComment(TotalityFilter.getCurrentUser());
    }
}
