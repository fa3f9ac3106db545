/*
 * Deletes the current user's comment inside a transaction and reports count changes to the page.
 * It checks permission, the id, whether the comment exists and ownership, in that order, then
 * deletes the comment through the manager. If the comment has a linked JIRA issue, it tries to
 * delete that issue too; a failure there is logged to the review and does not stop the comment
 * deletion. A published comment gives a comment count delta of -1, an unread delta of -1 if the
 * user had not read it, and the frx id; a draft leaves all three at their defaults.
 */
package com.atlassian.crucible.actions.comment;

import com.atlassian.crucible.actions.SimpleAjaxResponse;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.fisheye.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deletes one of the current user's comments. It also deletes any JIRA issue associated with the comment.
 */
public class DeleteCommentAjaxAction extends BaseCommentAction implements SimpleAjaxResponse {

    /**
     * Declared again here so that this action's own public getter and setter handle the id.
     */
    private Integer commentId;
    private Integer frxId;
    /**
     * Start at 0 and are unboxed by the int getters.
     */
    private Integer commentCountDelta = 0;
    private Integer unreadCommentCountDelta = 0;

    @Autowired
    private UnreadManager unreadManager;

    public Integer getFrxId() {
        return frxId;
    }

    public int getCommentCountDelta() {
        return commentCountDelta;
    }

    public int getUnreadCommentCountDelta() {
        return unreadCommentCountDelta;
    }

    public Integer getCommentId() {
        return commentId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    public int getValue() {
        return 0;
    }

    public String execute() {
        try {
            beginTx();

            if (!isAllowed()) {
                setErrorMsg("Sorry, you're not authorized to delete a comment from this review now.");
                return ERROR;
            }
            if (commentId == null) {
                setErrorMsg("This comment can't be deleted because there was no comment ID.");
                return ERROR;
            }
            Comment comment = commentManager.getById(commentId);
            if (comment == null) {
                setErrorMsg("Sorry, comment " + commentId + " doesn't exist.");
                return ERROR;
            }
            if (!comment.getUser().equals(getCurrentUser())) {
                setErrorMsg("Unable to delete comment: this comment is not yours.");
                return ERROR;
            }

            try {
                commentManager.deleteComment(comment);

                // The issue lookup runs only when a non-empty issue key is linked to the comment.
                if (!StringUtil.nullOrEmpty(comment.getJiraIssueKey())) {
                    try {
                        JiraIssue result = jiraIssueService.getJiraIssueAggregateExceptions(comment.getJiraIssueKey(), getQueryContext());
                        result.delete();
                        LogManager.logJiraIssueDeleted(getReview(), getCurrentUser(), comment);
                    } catch (Exception je) {
                        LogManager.logJiraIssueNotDeleted(getReview(), getCurrentUser(), comment, je.getMessage());
                    }
                    // Cleared whether or not the issue was deleted.
                    comment.setJiraIssueKey(null);
                }

                // Only published comments change the counts; drafts were never counted by the
                // page.
                if (!comment.isDraft()) {
                    commentCountDelta = -1;
                    boolean wasRead = comment.isRead(getCurrentUser());
                    if (!wasRead) {
                        unreadCommentCountDelta = -1;
                    }
                    frxId = getRootFrxId(comment);
                }
                commitTx();
                return SUCCESS;
            } catch (IllegalArgumentException iae) {
                setErrorMsg("Unable to delete comment: " + iae.getMessage());
                return ERROR;
            }
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
