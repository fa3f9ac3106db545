/*
 * Resolves the unresolved subtasks linked from the review's comments for a review participant, and
 * reports how many it resolved. Each linked issue is fetched and resolved if it is a subtask. A
 * failure on one comment is logged and collected without stopping the rest. The response succeeds
 * only when no issue failed and no server connection error is flagged. Otherwise errorMsg lists
 * each problem, and isWorked follows from errorMsg being empty.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fisheye.jira.JiraIssue;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves all unresolved subtasks linked from the review's comments.
 */
public class ResolveAllReviewSubtasksAjaxAction extends ReviewBaseAction implements AjaxResponse {
    /**
     * Counts subtasks actually resolved, and the count is exposed even when some failed.
     */
    private int resolved;
    private String errorMsg;

    @Override
    public String execute() throws Exception {
        if (!this.isAllowed()) {
            errorMsg = "No subtasks resolved - only review participants can resolve subtasks from comments.";
            return ERROR;
        }

        resolved = 0;

        List<String> errors = new ArrayList<String>();
        // The try is per comment, so one failing issue does not stop the others.
        for (Comment comment : getCommentsWithUnresolvedSubtasks()) {
            try {
                JiraIssue result = jiraIssueService.getJiraIssueAggregateExceptions(comment.getJiraIssueKey(), getQueryContext());
                // the comments' unresolved issues may include plain issues, which are no subtasks
                if (result.isSubTask()) {
                    resolveSubtask(result);
                    resolved++;
                }
            } catch (Exception e) {
                String message = String.format("Error resolving subtask %s: %s", comment.getJiraIssueKey(), e.getMessage());
                Logs.APP_LOG.warn(message);
                errors.add(message);
            }
        }

        // For example, two resolved subtasks and one failure give ERROR, with resolved at 2 and
        // one entry in the message.
        if (!isErrorConnectingToJiraServer() && errors.isEmpty()) {
            return SUCCESS;
        }

        errorMsg = String.format("Error resolving all subtasks for review %s. Individual subtask problems: [%s]",
                getReview().getPermaId(), StringUtils.join(errors, ", "));
        return ERROR;
    }

    private boolean isAllowed() {
        for (ReviewParticipant p : getReview().getParticipants()) {
            // Only a participant passes, matched by user equality with the current user.
            if (p.getUser().equals(this.getCurrentUser())) {
                return true;
            }
        }
        return false;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return StringUtil.nullOrEmpty(errorMsg);
    }

    @SuppressWarnings("unused") // exposed for JSON
    public int getResolved() {
        return resolved;
    }
}
