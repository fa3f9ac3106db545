/*
 * Wraps a review comment for display to one user, exposing the comment's fields next to values
 * computed for that user: read state, visible replies, thread depth and a linked JIRA issue. The
 * read flag, the leave-unread flag and the message are captured once in the constructor. Visible
 * replies, the visible-to-all count and a non-null issue are looked up on first use and then
 * cached in the instance. getCommentThread and getCommentDescendants recurse through
 * getVisibleChildren, building a fresh wrapper for each reply with the same user, principal and
 * unread manager, so the whole thread reflects one user's view.
 */
package com.evbevex.crucible.view;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.AjaxJiraIssueHelper;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.util.CommentComparators;
import com.evbevex.fisheye.config.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class CommentDO {
    protected Comment comment;
    private final Principal principal;
    private String message;
    private final User currentUser;
    private final boolean readByCurrentUser;
    private boolean markedLeaveUnreadByCurrentUser;
    private final AjaxJiraIssueHelper ajaxJiraIssueHelper;
    private JiraIssue jiraIssue;
    private final UnreadManager unreadManager;

    private List<Comment> visibleChildren = null;

    /**
     * Read and leave-unread state are snapshotted here, so this instance does not see later
     * changes to them; the message is copied so that setMessage can change the displayed text
     * without touching the comment.
     */
    public CommentDO(UnreadManager unreadManager, Comment comment, User currentUser, Principal principal) {
        this.comment = comment;
        this.principal = principal;
        this.message = comment.getMessage();
        this.currentUser = currentUser;
        this.readByCurrentUser = comment.isRead(currentUser);
        this.unreadManager = unreadManager;
        this.markedLeaveUnreadByCurrentUser = unreadManager.isMarkedLeaveUnread(currentUser, comment);
        // The helper is fetched from the Spring context on every construction, including each
        // reply wrapper built while walking a thread.
        ajaxJiraIssueHelper = (AjaxJiraIssueHelper) SpringContext.getComponent("ajaxJiraIssueHelper");
    }

    /**
     * Looks the issue up lazily on the first call and caches it. A null result is not cached, so
     * when the comment has no key, or the lookup yields null, every call checks again.
     */
    private JiraIssue resolveJiraIssue() throws CredentialsRequiredException, IOException, RemoteJiraException {
        if (jiraIssue == null && !StringUtils.isBlank(getLinkedIssue())) {
            jiraIssue = (JiraIssue) ajaxJiraIssueHelper.tryGetJiraIssue(getLinkedIssue(), getReview()).getFirst();
        }
        return jiraIssue;
    }

    /**
     * @return the key for the JIRA issue linked to this comment
     */
     public String getLinkedIssue() {
           Comment comment = getComment();
           return comment.getJiraIssueKey();
     }

    public boolean isDraft() {
        return comment.isDraft();
    }

    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isVisibleToAll() {
        return comment.isVisibleToAll();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Comment getComment() {
        return comment;
    }

    public Review getReview() {
        return comment.getReview();
    }

    public Integer getId() {
        return comment.getId();
    }

    public User getUser() {
        return comment.getUser();
    }

    /**
     * Derives one of up to 100 class names from the author's id, so an author maps to the same
     * class on every comment; for example, id 1234 gives annotAuth34.
     */
    public String getCommentColor() {
        return "annotAuth" + (getUser().getId().intValue() % 100);
    }

    public Date getCreateDate() {
        return comment.getCreateDate();
    }

    public boolean getHasVisibleChildren() {
        return !getVisibleChildren().isEmpty();
    }

    /**
     * Built on the first call from the comment's direct replies, keeping only those the current
     * user can see, sorted oldest first. The cached list itself is returned, so changes a caller
     * makes to it persist across calls.
     */
    public List<Comment> getVisibleChildren() {
        if (visibleChildren == null) {
            visibleChildren = new LinkedList<Comment>();
            for (Comment reply : comment.getComments()) {
                if (reply.isVisible(currentUser)) {
                    visibleChildren.add(reply);
                }
            }

            Collections.sort(visibleChildren, CommentComparators.oldestFirst);

        }
        return visibleChildren;
    }

    /**
     * Produces a depth-first pre-order walk: this comment, then each visible reply immediately
     * followed by that reply's own subtree.
     */
    public List<CommentDO> getCommentThread() {
        List<CommentDO> thread = getCommentDescendants();
        thread.add(0, this);
        return thread;
    }

    public List<CommentDO> getCommentDescendants() {
        List<CommentDO> thread = new ArrayList<CommentDO>();
        // The visible replies pass through a set sorted oldest first before recursion. Each reply
        // gets a new wrapper, and that wrapper's full thread is appended in turn.
        Set<Comment> children = new TreeSet<Comment>(CommentComparators.oldestFirst);
        children.addAll(getVisibleChildren());
        for (Comment c : children) {
            CommentDO commentDO = new CommentDO(unreadManager, c, currentUser, principal);
            thread.addAll(commentDO.getCommentThread());
        }
        return thread;
    }

    /**
     * Counts reply-to links up to the top-level comment: a top-level comment gives 0, and a reply
     * to a reply gives 2.
     */
    public int getThreadDepth() {
        int depth = 0;
        Comment c = getComment();
        while ((c = c.getReplyToComment()) != null) depth++;
        return depth;
    }

    private Integer commentCount = null;

    /**
     * Asks the comment manager for the comments under this comment, restricted to those visible to
     * all, and caches the first count for the life of this wrapper.
     */
    public int getCount() {
        if (commentCount == null) {
            commentCount = DefaultCommentManager.INSTANCE.comments(comment)
                    .where(DiscussionClauses.visibleToAll())
                    .count();
        }
        return commentCount;
    }

    public boolean isNegative() {
        return comment.isNegative();
    }

    public boolean isPositive() {
        return comment.isPositive();
    }

    public boolean isDefectRaised() {
        return comment.isDefectRaised();
    }

    /**
     * Consults only the approval flag; isDefectRaised is not checked here.
     */
    public String getDefectStatus() {
        return comment.isDefectApproved()
                ? "approved"
                : "pending approval";
    }

    /**
     * Returns the human-readable value of the rank custom field, or null when the comment has no
     * such field.
     */
    public String getMetricRank() {
        CustomField field = comment.getFieldByName("rank");
        return field != null ? field.getHrValue() : null;
    }

    public String getMetricClassification() {
        CustomField field = comment.getFieldByName("classification");
        return field != null ? field.getHrValue() : null;
    }

    public boolean isReadByCurrentUser() {
        return readByCurrentUser;
    }

    public boolean isMarkedLeaveUnreadByCurrentUser() {
        return markedLeaveUnreadByCurrentUser;
    }

    /**
     * An author can never change the read status of their own comment; anyone else can do so only
     * if the review lets them comment.
     */
    public boolean isReadStatusModifiable() {
        final boolean commentCreator = comment.getUser().equals(currentUser);
        final boolean canModify = comment.getReview().checkUserCanComment(currentUser);
        return !commentCreator && canModify;
    }

    /**
     * Read takes precedence, so a comment that is both read and marked leave-unread reports read.
     */
    public String getReadStatusText() {
        if (isReadByCurrentUser()) {
            return "read";
        } else if (isMarkedLeaveUnreadByCurrentUser()) {
            return "leaveUnread";
        } else {
            return "unread";
        }
    }

    /**
     * Each call wraps the parent in a new instance; a top-level comment gives null.
     */
    public CommentDO getReplyTo() {
        Comment replyTo = comment.getReplyToComment();
        return replyTo == null ? null : new CommentDO(unreadManager, replyTo, currentUser, principal);
    }

    /**
     * Check to see if the current user has control over initiating a jira link.  In order to switch the link they
     * must be a review participant.
     *
     * @return true if the current user can control the link, false otherwise
     */
    public boolean isJiraLinkButtonVisibleToCurrentUser() {
        for (ReviewParticipant p : getReview().getParticipants())
            if (p.getUser().equals(currentUser)) return true;
        return false;
    }

    /**
     * @return the issue's JIRA server base URL, or <code>null</code> if there is no linked issue
     */
    public String getLinkedJiraBaseUrl() throws CredentialsRequiredException, IOException, RemoteJiraException {
        // Null whenever resolveJiraIssue finds no issue, which includes a comment with no linked
        // key.
        final JiraIssue issue = resolveJiraIssue();
        return issue == null ? null : issue.getJiraServer().getDisplayUrl();
    }

    /**
     * True only when an issue resolves and its JIRA server reports a subtask configuration; this
     * describes the server, not whether the issue is itself a subtask.
     */
    public boolean getJiraSubtask() throws CredentialsRequiredException, IOException, RemoteJiraException {
        JiraIssue issue = resolveJiraIssue();
        return issue != null &&
                issue.getJiraServer().getSubtaskConfiguration() != null;
    }

     public boolean isLinkedIssueASubtask() throws CredentialsRequiredException, IOException, RemoteJiraException {
        JiraIssue issue = resolveJiraIssue();
        return issue != null && resolveJiraIssue().isSubTask();
    }

    public String getPermaId() {
        return getComment().getPermaId();
    }
}
