/*
 * Resolves the task issue linked to one comment, chosen by comment id, within the current review.
 * It checks that the caller is a participant, that the comment exists and belongs to this review,
 * and that it carries an issue key. Then it fetches the issue through the shared helper and
 * resolves it with the inherited resolveSubtask. After a successful call, getKey and getStatus
 * report the issue key and its new status.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Comment;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

public class ResolveCommentIssueAjaxAction extends BaseCommentIssueAjaxAction
{
    /**
     * Set only after the comment is confirmed to belong to this review; it stays null on the
     * earlier ERROR paths.
     */
    Comment comment;
    private JiraIssue jiraIssue;

    public String getStatus()
    {
        // Stays null unless resolution succeeded, because jiraIssue is only assigned from
        // resolveSubtask's result.
        String status = null;
        if (jiraIssue != null)
        {
            status = jiraIssue.getStatus().getName();
        }
        return status;
    }

    public String getKey()
    {
        // Returns the literal "error" when execute stopped before a matching comment was stored.
        return comment == null ? "error" : comment.getJiraIssueKey();
    }

    public String execute() throws Exception
    {
        if (!isAllowed())
        {
            String msg = "Subtask not resolved - only review participants can resolve subtasks from comments.";
            setErrorMsg(msg);
            Logs.APP_LOG.debug(msg);
            return ERROR;
        }

        Comment found = commentManager.getById(getCommentId());
        // The perma ids are compared rather than the review objects, so a comment from any other
        // review is rejected.
        if (found == null || found.getReview() == null || !getReview().getPermaId().equals(found.getReview().getPermaId()))
        {
            // An unknown comment id, or one of another review, returns ERROR without setting an
            // error message.
            return ERROR;
        }
        comment = found;

        // A comment with a null or empty issue key has nothing to resolve, so it is reported as an
        // error with the comment's perma id.
        if (StringUtil.nullOrEmpty(comment.getJiraIssueKey()))
        {
            String msg = "Subtask not resolved - comment " + comment.getPermaId() + " is not linked to a JIRA.";
            setErrorMsg(msg);
            Logs.APP_LOG.debug(msg);
            return ERROR;
        }

        Pair<JiraIssue, String> result = ajaxJiraIssueHelper.tryGetJiraIssue(comment.getJiraIssueKey(), getReview());

        if (result.getFirst() != null)
        {
            try
            {
                // Keeps the issue returned by resolveSubtask, so getStatus reports the status
                // after resolution, not the status at lookup.
                jiraIssue = resolveSubtask(result.getFirst());
                return SUCCESS;
            }
            catch (Exception e)
            {
                String message = "Error resolving subtask: " + e.getMessage();
                Logs.APP_LOG.warn(message, e);
                // Unlike the lookup-failure branch, this also logs the exception itself for its
                // stack trace.
                return error(message);
            }
        }
        else
        {
            String message = "Error resolving subtask: " + result.getSecond();
            Logs.APP_LOG.warn(message);
            return error(message);
        }
    }
}
