/*
 * Adds the logged-in user to the review as a reviewer within one transaction. Anonymous users are
 * sent to log in. Users that ReviewUtil.isShowJoinReview rejects get an error that names the
 * moderator. Other users are added and logged, and they are notified only while the review is in a
 * review state. The finally block rolls back whenever no commit was reached.
 */
package com.atlassian.crucible.actions.create;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.tags.ReviewUtil;

import java.util.Set;

import javax.annotation.Resource;

/**
 * Handles adding a user to a review.
 */
public class JoinReviewAction extends ReviewBaseAction {
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;
    @Resource
    private ReviewManager reviewManager;

    public String getContextPath() {
        return getRequest().getContextPath();
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        try {
            beginTx();
            if (getCurrentUser() == null) {
                // Committing before each early return keeps the finally block from rolling back.
                commitTx();
                return "loginRequired";
            }

            if (!ReviewUtil.isShowJoinReview(getReview(), getCurrentUser())) {
                commitTx();

                addActionError("Authorization error, contact " + getReview().getModeratorEquivUser().getDisplayName() + " to join this review.");
                return "error";
            }

            Set<User> reviewers = getReview().getActiveReviewers();

            // A user who is already an active reviewer is left unchanged and still gets SUCCESS,
            // so joining twice changes nothing.
            if (!reviewers.contains(getCurrentUser())) {
                // Add the user
                reviewManager.addReviewer(getReview(), getCurrentUser());
                // The last argument records whether the review was in a review state when the user
                // joined.
                LogManager.logReviewReviewerAdd(getReview(), getCurrentUser(), getCurrentUser(), getReview().getState().isReviewState());
                
                if (getReview().getState().isReviewState()) {
                    notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), getCurrentUser(),  "You have been added as a reviewer in review " + getPermaId());
                }
            }
            commitTx();
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
