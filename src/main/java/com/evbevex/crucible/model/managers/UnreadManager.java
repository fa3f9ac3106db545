package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CommentReadStatus;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionClauses;

/**
 * Keeps the read state of comments per user (see {@link CommentReadStatus}).
 */
public class UnreadManager {
    private CommentReadStatus getOrCreate(User user, Comment comment) {
        CommentReadStatus status = comment.getReadStatus(user);
        if (status == null) {
            status = new CommentReadStatus(comment, user, true);
            comment.getCommentReadStatus().add(status);
            HibernateUtil.currentSession().save(status);
        }
        return status;
    }

    public void markAsRead(User user, Comment comment) {
        if (user != null) {
            getOrCreate(user, comment).setRead(Boolean.TRUE);
        }
    }

    /**
     * Keeps the comment unread for the user until it is marked read explicitly.
     */
    public void markAsLeaveUnread(User user, Comment comment) {
        if (user != null) {
            getOrCreate(user, comment).setRead(Boolean.FALSE);
        }
    }

    public boolean isMarkedLeaveUnread(User user, Comment comment) {
        return user != null && comment.getReadStatusValue(user) == CommentReadStatus.Status.LEAVE_UNREAD;
    }

    /**
     * Marks every posted comment of the review, general and on files, read for the user.
     */
    public void markReviewCommentsAsRead(final User user, Review review) {
        DefaultCommentManager.getInstance().comments(review)
                .where(DiscussionClauses.visibleToAll())
                .visit(new CommentOperator() {
                    public void operate(Comment comment) {
                        markAsRead(user, comment);
                    }
                });
    }

    /**
     * Marks every posted comment on the file read for the user.
     */
    public void markFRXCommentsAsRead(final User user, FileRevisionExtraInfo frx) {
        DefaultCommentManager.getInstance().comments(frx)
                .where(DiscussionClauses.visibleToAll())
                .visit(new CommentOperator() {
                    public void operate(Comment comment) {
                        markAsRead(user, comment);
                    }
                });
    }
}
