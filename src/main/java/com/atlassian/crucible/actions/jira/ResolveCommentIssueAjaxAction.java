/*
 * Resolves the single subtask linked from one comment of the review and returns its new status
 * name and issue key. execute checks participation, then requires the comment to belong to this
 * review by perma id and to carry an issue key. It then fetches and resolves the issue and turns
 * any failure into an error response.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Comment;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

public class ResolveCommentIssueAjaxAction extends BaseCommentIssueAjaxAction {

    //out
    Comment comment;
    private JiraIssue jiraIssue;

    @SuppressWarnings({"unused"})
    public String getStatus() {
	String status = null;
	if (jiraIssue != null) {
	    // Stays null until execute has resolved an issue.
	    status = jiraIssue.getStatus().getName();
	}
	return status;
    }

    @SuppressWarnings({"unused"})
    public String getKey() {
        return comment == null ? ERROR : comment.getJiraIssueKey();
    }

    public ResolveCommentIssueAjaxAction() {
    }
    
    public String execute() throws Exception {

        if (!isAllowed()) {
            String msg = "Subtask not resolved - only review participants can resolve subtasks from comments.";
            setErrorMsg(msg);
            Logs.APP_LOG.debug(msg);
            return ERROR;
        }

        Comment found = commentManager.getById(getCommentId());
        // A missing comment, a comment without a review or a comment from another review is
        // rejected without setting an error message.
        if (found == null || found.getReview() == null || !getReview().getPermaId().equals(found.getReview().getPermaId())) {
            return ERROR;
        }
        // Stored only after the review check passes, so getKey reflects an accepted comment.
        comment = found;

        if (StringUtil.nullOrEmpty(comment.getJiraIssueKey())) {
            String msg = "Subtask not resolved - comment " + comment.getPermaId() + " is not linked to a JIRA.";
            setErrorMsg(msg);
            Logs.APP_LOG.debug(msg);
            return ERROR;
        }

        try {
            JiraIssue result = jiraIssueService.getJiraIssueAggregateExceptions(comment.getJiraIssueKey(), getQueryContext());
            // The issue returned by resolveSubtask, not the one fetched above, feeds getStatus.
            jiraIssue = this.resolveSubtask(result);
            return SUCCESS;
        } catch (Exception e) {
            String message = "Error resolving subtask: " + e.getMessage();
            Logs.APP_LOG.warn(message, e);
            return error(message);
        }

    }

}
