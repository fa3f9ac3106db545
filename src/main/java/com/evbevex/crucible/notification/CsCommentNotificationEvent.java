package com.evbevex.crucible.notification;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.fecru.user.User;

/**
 * A comment was added to a changeset the recipient committed or commented on.
 */
public class CsCommentNotificationEvent extends BaseCsCommentNotificationEvent {
    public CsCommentNotificationEvent() {
    }

    public CsCommentNotificationEvent(User recipient, User actioner, String repo, String csid,
                                      PermId<CsCommentData> commentId) {
        super(recipient, actioner, repo, csid, commentId);
    }

    /**
     * @return TYPE_CS_REPLIED for a reply to another comment, TYPE_CS_COMMENTED otherwise
     */
    public Integer getType() {
        return getComment() != null && getComment().getReplyToComment() != null
                ? NotificationManager.TYPE_CS_REPLIED : NotificationManager.TYPE_CS_COMMENTED;
    }
}
