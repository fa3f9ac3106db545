/*
 * Marks one or more comments as read or as "leave unread" for the current user in a single
 * transaction. Either commentId or cid fills commentIds. execute checks permission and login, then
 * changeCommentStatus handles each id and counts the real changes in commentsChanged, which
 * getUnreadCommentCountDelta turns into a count change for the page. Any invalid id aborts the
 * request with an error message, and the transaction is rolled back, including changes already
 * made for earlier ids.
 */
package com.atlassian.crucible.actions.comment;

import com.atlassian.crucible.actions.SimpleAjaxResponse;
import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.fisheye.logging.Logs;

import org.springframework.beans.factory.annotation.Autowired;

public class CommentReadStatusAjaxAction extends BaseCommentAction implements SimpleAjaxResponse {

    @Autowired
    private UnreadManager unreadManager;
    private int commentsChanged = 0;
    private Integer[] commentIds;
    private boolean markAsRead;
    private boolean wasRead;
    private Integer frxId;
    private User user;


    public void setCommentId(Integer commentId) {
        // Overrides the base setter so a single id becomes a one-element array; the base class's
        // commentId stays unset.
        commentIds = new Integer[]{commentId};
    }

    public void setCid(Integer[] cids) {
        commentIds = cids;
    }

    public void setMarkAsRead(boolean read) {
        markAsRead = read;
    }

    public int getValue() {
        return 0;
    }

    /**
     * Reading a comment reduces the number of unread comments by 1. Marking one as unread increases the number by 1.
     */
    public int getUnreadCommentCountDelta() {
        if (markAsRead) {
            // For example, 3 comments newly marked read give -3.
            return (-1 * commentsChanged);
        } else {
            // wasRead holds the read state of the last comment examined, so an increase is
            // reported only when that comment had been read.
            return wasRead ? commentsChanged : 0;
        }
    }

    public Integer getFrxId() {
        return frxId;
    }

    public String execute() {
        try {
            beginTx();
            // Early returns leave the transaction uncommitted, so the finally block rolls it back.
            if (!isAllowed()) {
                return bail("Sorry, you're not authorized to read/unread a comment from this review now.");
            }
            user = getCurrentUser();
            if (user == null) {
                return bail("Anonymous users cannot mark comments as read/unread.");
            }
            try {
                changeCommentStatuses();
            } catch (Exception e) {
                // An exception for any single comment becomes the error message for the whole
                // request.
                return bail(e.getMessage());
            }
            commitTx();
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    private void changeCommentStatuses() throws Exception {
        for (Integer id : commentIds) {
            changeCommentStatus(id);
        }
    }

    private void changeCommentStatus(Integer commentId) throws Exception {
        if (commentId == null) {
            throw new Exception("This comment can't be read/unread because there was no comment ID.");
        }
        Comment comment = commentManager.getById(commentId);
        if (comment == null) {
            throw new Exception("Comment " + commentId + " doesn't exist.");
        }
        if (comment.isDraft()) {
            throw new Exception("Draft comments can't be read/unread.");
        }
        // The author's own comments are skipped without error and are not counted.
        if (comment.getUser().equals(user)) {
            Logs.APP_LOG.debug("Comment's author, " + user.getUsername() + ", cannot mark comment " + commentId + " read/unread.");
            return;
        }
        wasRead = comment.isRead(user);
        // A comment that is already read and is being marked read needs no change.
        if (wasRead && markAsRead) {
            return;
        }
        boolean isLeftUnread = unreadManager.isMarkedLeaveUnread(user, comment);
        // A comment that is already left unread and is being marked unread needs no change.
        if (isLeftUnread && !markAsRead) {
            return;
        }
        // Overwritten for each changed comment, so the last changed comment's revision is
        // reported.
        frxId = getRootFrxId(comment);
        if (markAsRead) {
            unreadManager.markAsRead(user, comment);
        } else {
            unreadManager.markAsLeaveUnread(user, comment);
        }
        // Counts only comments whose state actually changed, which keeps the page's unread count
        // accurate.
        ++commentsChanged;
    }

    private String bail(String errorMessage) {
        // setErrorMsg also clears worked, so the client sees the failure.
        setErrorMsg(errorMessage);
        return ERROR;
    }
}
