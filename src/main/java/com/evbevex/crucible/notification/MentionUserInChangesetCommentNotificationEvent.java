/*
 * Event for a user mentioned in a changeset comment. The base class keeps the comment's perma id
 * as the note and makes the mentioned user the only recipient, e-mailed immediately. This subclass
 * adds the type number, the template and a subject naming the user who made the mention. It holds
 * no review.
 */
package com.evbevex.crucible.notification;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.model.ChangesetComment;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.evbevex.fisheye.config.SpringContext;

/**
 * A user was mentioned in a changeset comment.
 */
public class MentionUserInChangesetCommentNotificationEvent extends MentionUserNotificationEvent {
    public MentionUserInChangesetCommentNotificationEvent() {
    }

    public MentionUserInChangesetCommentNotificationEvent(User mentioning, String permId, String url, User mentioned) {
        super(mentioning, permId, url, mentioned);
    }

    public Integer getType() {
        return NotificationManager.TYPE_MENTION_USER_IN_CHANGESET_COMMENT;
    }

    public String getTemplateName() {
        return "mention-cscomment-notification.ftl";
    }

    public String getEmailSubject() {
        // Needs the actioner to be set, since the subject names the mentioning user by display
        // name.
        return "[FishEye] " + getActioner().getDisplayName() + " mentioned you in a changeset comment";
    }

    public String getDescription() {
        return "Mention";
    }

    /**
     * @return the changeset comment holding the mention, found by the perma id kept as the note
     */
    public ChangesetComment getComment() {
        // The comment is looked up again on every call, through the Spring context, from the perma
        // id held in the note.
        return SpringContext.getComponentByClass(ChangesetCommentManager.class).getComment(new PermId<CsCommentData>(getPermId()));
    }
}
