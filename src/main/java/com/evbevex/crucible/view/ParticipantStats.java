/*
 * For each member of a review's team, adds up three comment counts through the
 * DefaultCommentManager singleton, each the sum of the review's general comments and its
 * file-revision comments for that user. The totals are stored per user in a map of named counts.
 * Everything is computed once in the constructor, and getParticipantStats returns that same map.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.managers.DefaultCommentManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ParticipantStats {

    private Review review;
    /**
     * Maps each team member's User to a HashMap holding the keys totalDraftComments,
     * totalPostedComments and totalPostedDefectComments.
     */
    private HashMap participants = new HashMap();


    public ParticipantStats(Review review) {
        this.review = review;
        mapParticipantStats();
    }

    private void mapParticipantStats() {
        HashMap stats;
        Set team = review.getTeam();
        Iterator iterator = team.iterator();
        ReviewParticipant p;
        User user;
        while (iterator.hasNext()) {
            p = (ReviewParticipant) iterator.next();
            user = p.getUser();
            stats = new HashMap();
            // The three totals differ only in the flag arguments; each adds the general-comment
            // count to the file-revision count called with the same flags.
            int totalDraftComments = DefaultCommentManager.getInstance().countReviewGeneralComment(review, user, Boolean.TRUE , Boolean.FALSE, null) +
                DefaultCommentManager.getInstance().getReviewFrxsCommentCount(review, user, Boolean.TRUE, Boolean.FALSE, null);

            stats.put("totalDraftComments", totalDraftComments);

            int totalPostedComments = DefaultCommentManager.getInstance().countReviewGeneralComment(review, user, Boolean.FALSE , Boolean.FALSE, null) +
                        DefaultCommentManager.getInstance().getReviewFrxsCommentCount(review, user, Boolean.FALSE, Boolean.FALSE, null);

            stats.put("totalPostedComments", totalPostedComments);

            int totalPostedDefectComments = DefaultCommentManager.getInstance().countReviewGeneralComment(review, user, Boolean.FALSE , Boolean.FALSE, Boolean.TRUE) +
                        DefaultCommentManager.getInstance().getReviewFrxsCommentCount(review, user, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
            stats.put("totalPostedDefectComments", totalPostedDefectComments);

            // Keyed by User, so two participants with the same user leave only the stats written
            // last.
            participants.put(user, stats);
        }
    }

    public HashMap getParticipantStats() {
        return participants;
    }

}
