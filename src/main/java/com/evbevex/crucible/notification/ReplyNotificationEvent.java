/*
 * Describes a reply to a review comment as a notification: the replied-to comment and the reply
 * are stored as ids in ref1 and ref2, and are reloaded through DefaultCommentManager when the
 * cached objects are absent. Recipients are the superclass's user set plus the author of the
 * replied-to comment and of each comment it in turn replies to. The latest change time comes from
 * the reply, using its update time and falling back to its creation time.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * NotificationEvent that gets sent when someone replies to a comment on a Review.
 */
public class ReplyNotificationEvent extends ReviewCommentNotificationEvent {

    private Comment comment;
    private Comment reply;

    public ReplyNotificationEvent() {
    }
	public ReplyNotificationEvent(Review review, Comment comment, Comment reply) {
        super(reply.getUser(), review);
        setComment(comment);
        setReply(reply);
        setReview(review);
    }

    public Integer getType() {
        return NotificationManager.TYPE_REPLIED;
    }
    public Comment getComment() {
        // A lookup happens only when nothing is cached and an id is stored; if nothing is found, a
        // warning is logged and null is returned, so the next call looks up again.
        if (comment == null && getRef1() != null) {
            comment = DefaultCommentManager.getInstance().getById(getRef1());
            if (comment == null) {
                Logs.APP_LOG.warn("Comment " + getRef1() + " doesn't exist.");
            }
        }
        return comment;
    }
    public void setComment(Comment comment) {
        this.comment = comment;
        // Storing the id in ref1 lets an instance built with the no-arg constructor load the
        // comment later; a null comment throws NullPointerException here.
        setRef1(comment.getId());
    }
    public Comment getReply() {
        if (reply == null && getRef2() != null) {
            reply = DefaultCommentManager.getInstance().getById(getRef2());
            if (reply == null) {
                Logs.APP_LOG.warn("Reply " + getRef2() + " doesn't exist.");
            }
        }
        return reply;
    }
    public Long getLatestChangeTime() {
        // Example: an edited reply yields its updated time, an unedited one whose updated time is
        // null yields its creation time, and an unresolvable reply yields null.
        Comment c = getReply();
        Long timestamp = null;

        if (c != null) {
            timestamp = c.getUpdatedDateTime();
            if (timestamp == null) {
                timestamp = c.getCreateDateTime();
            }
        }
        return timestamp;
    }

    public void setReply(Comment comment) {
        this.reply = comment;
        setRef2(comment.getId());
    }


    public String getDescription() {
        return "Reply";
    }


    public List<Role> getRolesToNotify() {
        List<Role> l = new LinkedList<Role>();
        l.add(ReviewManager.AUTHOR);
        l.add(ReviewManager.MODERATOR);
        l.add(ReviewManager.REVIEWER);
        return l;
    }

    public Set<User> getUsersToNotify() {
        Set<User> namedSet = new HashSet<User>();
        namedSet.addAll(super.getUsersToNotify());

        // also notify every author up the reply chain
        for (Comment c = getComment(); c != null; c = c.getReplyToComment()) {
            // The HashSet collapses duplicates, so an author with several comments in the chain is
            // added once.
            namedSet.add(c.getUser());
        }
        return namedSet;
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getReplyEmailNotification();
    }

    @Override
    protected boolean getResetCompletionPreference(User u) {
        // Replies never reset a user's completion preference.
        return false;
    }
}
