/*
 * Resolves, in one request, the task issue linked to each of the current review's comments that
 * still has an unresolved subtask, and reports how many succeeded. Only review participants may do
 * this. Each comment's issue key is looked up through the shared issue helper, then passed to the
 * inherited resolveSubtask. Per-subtask failures are collected rather than stopping the loop, and
 * any failure is folded into errorMsg. isWorked and getResolved expose the outcome to the
 * response.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ResolveAllReviewSubtasksAjaxAction extends ReviewBaseAction implements AjaxResponse
{
    private int resolved;
    private String errorMsg;

    public String execute() throws Exception
    {
        // A caller who is not a participant gets ERROR before any issue is looked up, so resolved
        // keeps its previous value.
        if (!isAllowed())
        {
            this.errorMsg = "No subtasks resolved - only review participants can resolve subtasks from comments.";
            return ERROR;
        }

        resolved = 0;
        List<String> errors = new ArrayList<String>();
        // A failure on one subtask only adds a message, so the remaining comments are still tried.
        for (Comment comment : getCommentsWithUnresolvedSubtasks())
        {
            Pair<JiraIssue, String> result = ajaxJiraIssueHelper.tryGetJiraIssue(comment.getJiraIssueKey(), getReview());
            // A null first element means the lookup failed, and the second element then holds the
            // reason used in the message.
            if (result.getFirst() != null)
            {
                try
                {
                    resolveSubtask(result.getFirst());
                    resolved++;
                }
                catch (Exception e)
                {
                    String message = String.format("Error resolving subtask %s: %s", comment.getJiraIssueKey(), e.getMessage());
                    Logs.APP_LOG.warn(message);
                    errors.add(message);
                }
            }
            else
            {
                String message = String.format("Error resolving subtask %s: %s", comment.getJiraIssueKey(), result.getSecond());
                Logs.APP_LOG.warn(message);
                errors.add(message);
            }
        }

        // A server connection problem yields ERROR even when no per-subtask error was collected;
        // errorMsg then holds an empty bracket list.
        if (!isErrorConnectingToJiraServer() && errors.isEmpty())
        {
            return SUCCESS;
        }
        else
        {
            this.errorMsg = String.format("Error resolving all subtasks for review %s. Individual subtask problems: [%s]", getReview().getPermaId(), StringUtils.join(errors, ", "));
            return ERROR;
        }
    }

    /**
     * Matches participants to the current user with equals; a review with no participants always
     * returns false.
     */
    private boolean isAllowed()
    {
        for (ReviewParticipant p : getReview().getParticipants())
        {
            if (p.getUser().equals(getCurrentUser()))
            {
                return true;
            }
        }
        return false;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * True only when no error message was set, so any ERROR branch of execute makes this false.
     */
    public boolean isWorked()
    {
        return StringUtil.nullOrEmpty(errorMsg);
    }

    public int getResolved()
    {
        return resolved;
    }
}
