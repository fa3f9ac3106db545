/*
 * Wraps one Comment for display to one current user. The message, the read state and the
 * leave-unread mark are captured once, in the constructor. Visible replies are gathered lazily and
 * sorted oldest first. Whole threads are flattened recursively by building a new CommentDO for
 * each reply with the same unread manager, user and principal. The remaining accessors either pass
 * values through from the wrapped comment or derive display strings from it.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CustomField;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.util.CommentComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CommentDO {

    protected Comment comment;
    private final Principal principal;
    private String message;
    private final User currentUser;
    /**
     * Snapshot taken at construction and never refreshed, so a change in read state after this
     * object is built does not show here.
     */
    private final boolean readByCurrentUser;
    private boolean markedLeaveUnreadByCurrentUser;
    private final UnreadManager unreadManager;

    /**
     * Null means the replies have not been collected yet. Once built, the list is kept for the
     * life of this object.
     */
    private List<Comment> visibleChildren = null;


    public CommentDO(UnreadManager unreadManager, Comment comment, User currentUser, Principal principal) {
        this.comment = comment;
        this.principal = principal;
        // The message is copied so that setMessage changes only the text this view shows and
        // leaves the Comment's own message alone.
        this.message = comment.getMessage();
        this.currentUser = currentUser;
        this.readByCurrentUser = comment.isRead(currentUser);
        this.unreadManager = unreadManager;
        this.markedLeaveUnreadByCurrentUser = unreadManager.isMarkedLeaveUnread(currentUser, comment);
    }

    public String getLinkedIssue() {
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

    public String getCommentColor() {
        // The CSS-style class is picked from the author's id modulo 100, so user id 1234 gives
        // "annotAuth34" and ids 34 and 134 share a colour.
        return "annotAuth" + (getUser().getId() % 100);
    }

    public Date getCreateDate() {
        return comment.getCreateDate();
    }

    public boolean getHasVisibleChildren() {
        return !getVisibleChildren().isEmpty();
    }

    /**
     * Only replies that isVisible accepts for the current user are kept. The cached list itself is
     * returned, so every caller shares the same instance.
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
     * Builds a pre-order list: this comment first, then each reply's own thread. For example, A
     * with replies B (which has reply C) and D, where B is older than D, gives A, B, C, D.
     */
    public List<CommentDO> getCommentThread() {
        List<CommentDO> thread = getCommentDescendants();
        thread.add(0, this);
        return thread;
    }

    public List<CommentDO> getCommentDescendants() {
        List<CommentDO> thread = new ArrayList<CommentDO>();
        // The TreeSet re-applies oldest-first order. Any replies the comparator ranks as equal are
        // kept only once.
        Set<Comment> children = new TreeSet<Comment>(CommentComparators.oldestFirst);
        children.addAll(getVisibleChildren());
        for (Comment c : children) {
            CommentDO commentDO = new CommentDO(unreadManager, c, currentUser, principal);
            thread.addAll(commentDO.getCommentThread());
        }
        return thread;
    }

    /**
     * Counts reply-to links up to the top-level comment. A top-level comment is 0 and a reply to a
     * reply is 2.
     */
    public int getThreadDepth() {
        int depth = 0;
        Comment c = getComment();
        while ((c = c.getReplyToComment()) != null) {
            ++depth;
        }
        return depth;
    }

    private Integer commentCount = null;

    public int getCount() {
        // Counts only comments matching visibleToAll through the comment manager. The result is
        // cached after the first call.
        if (commentCount == null) {
            commentCount = DefaultCommentManager.getInstance().comments(comment).
                    where(DiscussionClauses.visibleToAll()).
                    count();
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

    public String getDefectStatus() {
        // Any defect that is not approved reads as "pending approval".
        return comment.isDefectApproved() ? "approved" : "pending approval";
    }
    
    public String getMetricRank() {
        // Returns the human-readable value of the "rank" custom field, or null when the comment
        // has no such field.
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

    public boolean isReadStatusModifiable() {
        // Authors cannot toggle read status on their own comments, and other users must also be
        // allowed to comment on the review.
        boolean commentCreator = comment.getUser().equals(currentUser);
        boolean canModify = comment.getReview().checkUserCanComment(currentUser);
        return !commentCreator && canModify;
    }

    public String getReadStatusText() {
        // Read takes precedence: a comment that is both read and marked leave-unread reports
        // "read".
        if (isReadByCurrentUser())
            return "read";
        else if (isMarkedLeaveUnreadByCurrentUser())
            return "leaveUnread";
        else
            return "unread";
    }

    public CommentDO getReplyTo() {
        Comment replyTo = comment.getReplyToComment();
        // The parent is wrapped in a new CommentDO for the same user. Top-level comments yield
        // null.
        return replyTo == null ? null : new CommentDO(unreadManager, replyTo, currentUser, principal);
    }

    public boolean isJiraLinkButtonVisibleToCurrentUser() {
        // True only when the current user is one of the review's participants.
        for (ReviewParticipant p : getReview().getParticipants()) {
            if (p.getUser().equals(currentUser))
                return true;
        }
        return false;
    }

    public String getPermaId() {
        return getComment().getPermaId();
    }
}
