/*
 * Looks up the current state of the issues linked from a review's comments, for a user allowed to
 * view the review. execute either takes the comment ids given as a request parameter or, when none
 * are given, gathers the published, undeleted comments that carry an issue key. It collects these
 * from the review's general, file-level and inline comments. Each given id must exist and belong
 * to this review. Each chosen comment is then mapped to the issue fetched for its key, and
 * getCommentStatuses exposes that map.
 */
package com.atlassian.crucible.actions.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class CommentIssueStatusAjaxAction extends BaseCommentIssueAjaxAction {

    //out
    Map<Comment, JiraIssue> commentStatuses;

    //in
    Set<Comment> comments = new HashSet<Comment>();
    /**
     * Filled from the commentIds request parameter. When it is empty, all of the review's
     * issue-linked comments are used.
     */
    List<Integer> commentIds = new ArrayList<Integer>();

    @Resource
    private PermissionManager permissionManager;

    public CommentIssueStatusAjaxAction() {
    }

    public Map<Comment, JiraIssue> getCommentStatuses() {
        return commentStatuses;
    }

    public void setCommentIds(Integer[] vals) {
        // Appends rather than replaces, so ids from repeated calls build up.
        commentIds.addAll(Arrays.asList(vals));
    }
    
    /**
     * Walks the top-level comments first, then each file revision's file-level and inline
     * comments, keeping those that hasJiraIssue accepts.
     */
    private Set<Comment> getAllCommentsWithJiraIssues() {
        Set<Comment> commentsWithJiras = new HashSet<Comment>();

        for (Comment comment : getReview().getComments()) {
            if (hasJiraIssue(comment)) {
                commentsWithJiras.add(comment);
            }
        }

        for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
            for (FRXComment frxComment : frx.getFrxComments()) {
                Comment comment = frxComment.getComment();
                if (hasJiraIssue(comment)) {
                    commentsWithJiras.add(comment);
                }
            }
            for (InlineComment ic : frx.getInlineComments()) {
                Comment comment = ic.getComment();
                if (hasJiraIssue(comment)) {
                    commentsWithJiras.add(comment);
                }
            }
        }

        return commentsWithJiras;
    }

    private boolean belongsToReview(Comment c) {
        // Compares by perma id rather than object identity, and rejects comments with no review.
        return c.getReview() != null && getReview().getPermaId().equals(c.getReview().getPermaId());
    }

    private static boolean hasJiraIssue(Comment c) {
        // Drafts and deleted comments are left out even when they still carry an issue key.
        return !c.isDraft() && !c.isDeleted() && !StringUtil.nullOrEmpty(c.getJiraIssueKey());
    }

    @Override
    public boolean isAllowed() {
        // Needs view permission on the review under the project's permission scheme, checked for
        // both the principal and the current user.
        return permissionManager.canPrincipalDoAction(
                getProject().getPermissionScheme(),
                getPrincipal(), getCurrentUser(),
                UserActionManager.ACTION_VIEW, getReview());
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // Created before the permission check, so the map is empty rather than null once execute
        // has run, even on error.
        commentStatuses = new HashMap<Comment, JiraIssue>();
        if (!isAllowed()) {
            String msg = "You must be allowed to view this review to view this subtask's status";
            setErrorMsg(msg);
            Logs.APP_LOG.debug(msg);
            return ERROR;
        }

        if (commentIds.isEmpty()) {
            comments = getAllCommentsWithJiraIssues();
        } else {
            for (Integer commentId : commentIds) {
                final Comment comment = commentManager.getById(commentId);
                // One unknown or foreign id fails the whole request, and commentStatuses stays
                // empty.
                if (comment == null || !belongsToReview(comment)) {
                    return ERROR;
                } else {
                    comments.add(comment);
                }
            }
        }

        getReview().getProject();

        for (Comment comment : comments) {
            String jiraIssueKey = comment.getJiraIssueKey();
            // Only ids passed explicitly reach this case, because the gathered set already
            // excludes comments without keys.
            if (StringUtil.nullOrEmpty(jiraIssueKey)) {
                Logs.APP_LOG.debug(comment.getPermaId() + " is not linked to a JIRA.");
                continue;
            }
            commentStatuses.put(comment, null);
            JiraIssue jiraIssue = jiraIssueService.getJiraIssue(jiraIssueKey, getQueryContext(), new RemoteExceptionHandler() {
                public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                }

                public void acceptException(JiraServer jiraServer, Exception e) {
                }
            });
            commentStatuses.put(comment, jiraIssue);
        }
        return SUCCESS;
    }

}
