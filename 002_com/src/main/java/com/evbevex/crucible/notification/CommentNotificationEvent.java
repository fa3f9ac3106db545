/*
 * Notification for a comment on a review. Only the comment's id is kept, in ref1, and the comment
 * is reloaded lazily by that id when it is not in memory. Its defect flag, timestamps, file
 * revision and author drive the description, the body and whether a recipient's completion is
 * reset. A comment that cannot be found is logged and treated as a non-defect with no file.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.LinkedList;
import java.util.List;

public class CommentNotificationEvent extends ReviewCommentNotificationEvent {
    private Comment comment;

    public CommentNotificationEvent() {
    }

    public CommentNotificationEvent(Review review, Comment comment) {
        // The comment's author becomes the actioner.
        super(comment.getUser(), review);
        setComment(comment);
    }

    /**
     * Loads the comment through getComment; a missing comment is not a defect.
     */
    public boolean isDefect() {
        Comment c = getComment();
        return c != null && c.isDefectRaised();
    }

    public Integer getType() {
        return NotificationManager.TYPE_COMMENTED;
    }

    public Comment getComment() {
        // The loaded comment is cached. If the lookup finds nothing, the field stays null, so
        // every later call looks it up again and logs again.
        if (comment == null) {
            comment = DefaultCommentManager.INSTANCE.getById(getRef1());
            if (comment == null) {
                Logs.APP_LOG.warn("Comment " + getRef1() + "doesn't exist.");
            }
        }
        return comment;
    }

    public Long getLatestChangeTime() {
        final Comment comment = getComment();
        // Prefers the update time and falls back to the creation time. The result is null when the
        // comment is missing.
        Long updated = null;
        if (comment != null) {
            updated = comment.getUpdatedDateTime();
            if (updated == null) {
                updated = comment.getCreateDateTime();
            }
        }
        return updated;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
        // The comment must not be null; its id becomes ref1 so the comment can be reloaded later.
        setRef1(comment.getId());
    }


    public String getDescription() {
        return (getComment() != null && getComment().isDefectRaised()) ? "Defect" : "Comment";
    }

    public List<Role> getRolesToNotify() {
        // A new list is built on each call: author, moderator and reviewer.
        List<Role> roles = new LinkedList<Role>();
        roles.add(ReviewManager.AUTHOR);
        roles.add(ReviewManager.MODERATOR);
        roles.add(ReviewManager.REVIEWER);
        return roles;
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCommentEmailNotification();
    }

    public FileRevisionExtraInfo getFrx() {
        Comment c = getComment();
        if (c == null) return null;
        return DefaultCommentManager.INSTANCE.getFrxForComment(c);
    }

    protected boolean getResetCompletionPreference(User user) {
        if (getComment() == null) {
            return false;
        }
        // Resets only when a defect was raised, the user's profile asks to be uncompleted on
        // defects, and the user is not the comment's own author.
        boolean resetCompletion = user.getUserProfile().getUncompleteOnDefect() && !getComment().getUser().equals(user);
        return getComment().isDefectRaised() && resetCompletion;
    }

    @Override
    public String getBody() {
        FileRevisionExtraInfo frx = getFrx();
        if (frx == null) {
            // A comment with no file revision gets an empty body.
            return "";
        }
        // For example: "File: /src/A.java; Revision: 5".
        return "File: " + frx.getFileRevision().getPath() + "; Revision: " + frx.getFileRevision().getRevisionDisplayName();
    }
}
