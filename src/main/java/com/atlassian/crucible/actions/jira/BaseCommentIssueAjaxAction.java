package com.atlassian.crucible.actions.jira;

import com.evbevex.fisheye.logging.Logs;

/**
 * Base of the AJAX actions on the JIRA subtask linked to one comment of a review (commentId).
 * By default only the review's participants may use them.
 */
public class BaseCommentIssueAjaxAction extends JiraBaseAjaxAction {
    private Integer commentId;

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public boolean isAllowed() {
        return getReview().getParticipant(getCurrentUser()) != null;
    }

    protected String error(String message) {
        setErrorMsg(message);
        Logs.APP_LOG.debug(message);
        return ERROR;
    }
}
