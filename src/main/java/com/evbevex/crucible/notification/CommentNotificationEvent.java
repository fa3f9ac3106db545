/*
 * Review notification for an added comment or defect, sent to the review's author, moderator and
 * reviewers. The comment is tracked by its id in ref1 and reloaded lazily through
 * DefaultCommentManager. A null comment is treated throughout as deleted. The defect flag decides
 * the description and whether a recipient's completion is reset.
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
        // The comment's own user is the actioner. setComment stores the comment's id in ref1 so it
        // can be reloaded later.
        super(comment.getUser(), review);
        setComment(comment);
    }

    public boolean isDefect() {
        Comment c = getComment();
        return c != null && c.isDefectRaised();
    }

    @Override
    public Integer getType() {
        return NotificationManager.TYPE_COMMENTED;
    }

    @Override
    public Comment getComment() {
        // If the lookup misses, the field stays null, so each later call queries again and logs
        // again.
        if (comment == null) {
            comment = DefaultCommentManager.getInstance().getById(getRef1());
            if (comment == null) {
                Logs.APP_LOG.warn("Comment " + getRef1() + " doesn't exist.");
            }
        }
        return comment;
    }

    @Override
    public Long getLatestChangeTime() {
        Comment comment = getComment();
        // The update time is preferred, then the creation time. The result is null only when the
        // comment cannot be loaded.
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
        setRef1(comment.getId());
    }

    @Override
    public String getDescription() {
        return getComment() != null && getComment().isDefectRaised() ? "Defect" : "Comment";
    }

    @Override
    public List<Role> getRolesToNotify() {
        List<Role> roles = new LinkedList<Role>();
        roles.add(ReviewManager.AUTHOR);
        roles.add(ReviewManager.MODERATOR);
        roles.add(ReviewManager.REVIEWER);
        return roles;
    }

    @Override
    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getCommentEmailNotification();
    }

    @Override
    public FileRevisionExtraInfo getFrx() {
        Comment c = getComment();
        if (c == null)
            return null; // deleted
        else
            return DefaultCommentManager.getInstance().getFrxForComment(c);
    }


    @Override
    protected boolean getResetCompletionPreference(User user) {
        if (getComment() == null)
            return false; // deleted
        // Completion is reset only for a defect, only when the user's profile opts in through
        // getUncompleteOnDefect, and only when the user did not write the comment. For example, a
        // reviewer with the option set is reset when someone else raises a defect, but not by
        // their own defect.
        boolean resetCompletion = user.getUserProfile().getUncompleteOnDefect() && !getComment().getUser().equals(user);
        return getComment().isDefectRaised() && resetCompletion;
    }

    @Override
    public String getBody() {
        FileRevisionExtraInfo frx = getFrx();
        // The body names the file path and revision display name. It is empty when no file
        // revision is found, which includes a deleted comment.
        if (frx != null)
            return "File: " + frx.getFileRevision().getPath() + "; Revision: " + frx.getFileRevision().getRevisionDisplayName();
        return "";
    }
}
