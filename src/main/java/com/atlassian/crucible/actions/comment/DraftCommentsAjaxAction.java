/*
 * Deletes or publishes all of the current user's draft comments on a review, depending on the
 * action parameter. It runs only while the review is in a review state. "delete" calls
 * review.cleanupAllComments and "publish" publishes and announces drafts through commentManager.
 * Any other action value changes nothing, yet the request still commits and reports success.
 */
package com.atlassian.crucible.actions.comment;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.actions.SimpleAjaxResponse;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.CommentManager;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles the deletion and publishing of draft comments, according to the 'action' parameter.
 */
public class DraftCommentsAjaxAction extends ReviewBaseAction implements SimpleAjaxResponse {
    private boolean worked = true;
    /**
     * Stays null unless the state check fails.
     */
    private String errorMsg;
    private String action;
    @Autowired
    CommentManager commentManager;

    public void setAction(String action) {
        this.action = action;
    }

    public String execute() {
        try {
            beginTx();

            Review review = getReview();
            // Checked before any change, so nothing is modified outside a review state.
            if (!review.getState().isReviewState()) {
                errorMsg = "Can't modify draft comments since " + getPermaId() + " is not currently under review.";
                worked = false;
                return ERROR;
            }
            if (action.equals("delete")) {
                review.cleanupAllComments(getCurrentUser());
            } else if (action.equals("publish")) {
                commentManager.publishDraftCommentsAndAnnounce(review, getCurrentUser());
            }
            commitTx();
            worked = true;
            return SUCCESS;
        } finally {
            // Rolls back when the state check returns early without committing.
            rollbackTxIfNotCommited();
        }
    }

    public String getPayload() {
        // The client needs only worked and errorMsg, so the payload is empty.
        return "";
    }

    public int getValue() {
        return 0;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }
}
