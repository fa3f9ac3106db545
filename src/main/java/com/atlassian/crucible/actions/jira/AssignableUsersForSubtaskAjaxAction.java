/*
 * Builds the map of users a new subtask may be assigned to, for the issue linked to a review, and
 * reports whether the issue server shares its user base. After the participant check and the issue
 * fetch, it adds an empty-key "Unassigned" entry when the server allows it, then the issue's
 * assignee and reporter. With a shared user base it also adds the review author, the moderator,
 * the comment's author and the effective current user. The map keeps insertion order, and a
 * repeated username overwrites the earlier display name while keeping its first position.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Principal;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Calculates the list of assignable users for JIRA subtask creation.
 */
public class AssignableUsersForSubtaskAjaxAction extends BaseCommentIssueAjaxAction {
    /**
     * Maps username to display name, and the empty key stands for unassigned.
     */
    private Map<String, String> assignableUsers = new LinkedHashMap<String, String>();
    private boolean sharedUserBase;

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {

        if (!isAllowed()) {
            return error("Only review participants can query assignable users.");
        }

        if (StringUtils.isEmpty(getReview().getJiraIssueKey())) {
            return error("Review does not have a linked JIRA, can't calculate assignable users.");
        }

        final JiraIssue issue;
        try {
            // A remote failure becomes an error response carrying the exception message instead of
            // propagating.
            issue = jiraIssueService.getJiraIssueAggregateExceptions(getReview().getJiraIssueKey(), getQueryContext());
        } catch (RemoteJiraException e) {
            return error(e.getMessage());
        }

        if (issue.getJiraServer().isAllowUnassigned()) {
            // Put first so the unassigned choice leads the ordered map.
            assignableUsers.put("", "Unassigned");
        }
        // keys of the 'assignableUsers' map are usernames, values are display names
        if (issue.getAssignee() != null) {        
            assignableUsers.put(issue.getAssignee().getUsername(), issue.getAssignee().getDisplayName());
        }
        if (issue.getReporter() != null) {
            assignableUsers.put(issue.getReporter().getUsername(), issue.getReporter().getDisplayName());
        }

        // only with a user base shared with JIRA are the review's users offered as well
        sharedUserBase = issue.getJiraServer().isSharedUserBase();
        if (sharedUserBase) {
            // review author, moderator, comment author and the current user
            Comment comment = commentManager.getById(getCommentId());
            // The comment id must resolve to a comment of this same review. Otherwise the method
            // stops with an error, although the assignee and reporter entries are already in the
            // map.
            if (comment == null || !getReview().equals(comment.getReview())) {
                return error("Comment not found in this review, can't calculate assignable users.");
            }
            User reviewAuthor = comment.getReview().getAuthor();
            assignableUsers.put(reviewAuthor.getUsername(), reviewAuthor.getDisplayName());

            User reviewModerator = comment.getReview().getModerator();
            if (reviewModerator != null) {
                assignableUsers.put(reviewModerator.getUsername(), reviewModerator.getDisplayName());
            }

            assignableUsers.put(comment.getUser().getUsername(), comment.getUser().getDisplayName());
            // The effective principal stands for the user making this request, separate from the
            // comment's author.
            Principal p = effectiveUserProvider.getEffectivePrincipal();
            assignableUsers.put(p.getUserName(), p.getDisplayName());
        }

        return "success";
    }

    @SuppressWarnings("unused") // exposed for JSON
    public Map<String, String> getAssignableUsers() {
        return assignableUsers;
    }

    @SuppressWarnings("unused") // exposed for JSON
    public boolean isSharedUserBase() {
        return sharedUserBase;
    }

}
