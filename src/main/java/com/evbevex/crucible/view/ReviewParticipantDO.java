/*
 * Wraps one review participant with the ReviewDO it belongs to, for display. Its comment counts
 * are queried through the comment manager on every call and cover only comments visible to all and
 * authored by the participant's user. The defect and non-defect counts split that set in two. Time
 * values come from the participant's spent and submitted times, with missing values read as zero.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;

public class ReviewParticipantDO {
    private final ReviewParticipant participant;
    private final ReviewDO reviewDO;
    /**
     * Taken from the participant once at construction and used as the author in every comment
     * query.
     */
    private final User user;

    public ReviewParticipantDO(ReviewParticipant participant, ReviewDO reviewDO) {
        this.participant = participant;
        this.reviewDO = reviewDO;

        user = this.participant.getUser();
    }

    public ReviewParticipant getParticipant() {
        return participant;
    }

    public ReviewDO getReviewDO() {
        return reviewDO;
    }

    public Review getReview() {
        return reviewDO.getReview();
    }

    public User getUser() {
        return user;
    }

    public int getAuthoredCommentCount() {
        return DefaultCommentManager.getInstance().comments(getReview())
                .where(
                DiscussionClauses.and(
                        DiscussionClauses.visibleToAll(),
                        DiscussionClauses.author(user)
                )
        ).count();
    }

    public int getAuthoredDefectCount() {
        return DefaultCommentManager.getInstance().comments(getReview())
                .where(
                DiscussionClauses.and(
                        DiscussionClauses.visibleToAll(),
                        DiscussionClauses.author(user),
                        DiscussionClauses.defect()
                )
        ).count();
    }

    public int getAuthoredNonDefectCount() {
        return DefaultCommentManager.getInstance().comments(getReview())
                .where(
                DiscussionClauses.and(
                        DiscussionClauses.visibleToAll(),
                        DiscussionClauses.author(user),
                        DiscussionClauses.not(DiscussionClauses.defect())
                )
        ).count();
    }

    /**
     * Looks up the participant's user in the ReviewDO's per-user latest-comment map.
     */
    public Comment getLatestComment() {
        return getReviewDO().getLatestCommentPerUser().get(getParticipant().getUser());
    }

    /**
     * A missing recorded time counts as zero milliseconds.
     */
    private long zeroIfNull(Long l) {
        return l == null ? 0 : l;
    }

    public long getTimeSpent() {
        return zeroIfNull(getParticipant().getTimeSpent());
    }

    public long getTimeSubmitted() {
        return zeroIfNull(getParticipant().getTimeSubmitted());
    }

    /**
     * Clamped at zero: 300000 ms spent and 420000 ms submitted gives 0, not a negative value.
     */
    public long getTimeToSubmit() {
        return Math.max(getTimeSpent() - getTimeSubmitted(), 0);
    }

    /**
     * Times are in milliseconds, so 60 * 1000 is one minute.
     */
    private static final long ONE_MINUTE_IN_MS = 60 * 1000;

    public boolean getHasSpentTime() {
        return getTimeSpent() >= ONE_MINUTE_IN_MS;
    }

    public boolean getHasLoggedTime() {
        return getTimeSubmitted() >= ONE_MINUTE_IN_MS;
    }

    /**
     * Unlike getTimeToSubmit, this uses the unclamped difference: 150000 spent and 60000 submitted
     * gives 90000, which is at least 60000, so true.
     */
    public boolean getHasTimeToSubmit() {
        return getTimeSpent() - getTimeSubmitted() >= ONE_MINUTE_IN_MS;
    }
}
