/*
 * Abstract base for notifications about a review. Each subclass names the roles to notify, and
 * doNotify adds every user who holds any of those roles as a recipient.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Role;
import com.evbevex.fisheye.util.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * Notification Events which are sent to any user with some Review Role
 *
 */
public abstract class BaseReviewNotificationEvent extends NotificationEvent {

    public BaseReviewNotificationEvent() {
    }

    protected BaseReviewNotificationEvent(User actioner) {
        super(actioner);
    }

    public abstract List<Role> getRolesToNotify();

    public FileRevisionExtraInfo getFrx() {
        // By default the event has no file revision.
        return null;
    }

    /**
     * Different from getBody - this should be the "one-line summary".
     */
    public String getEmailSubject() {
        // Builds a subject such as "[CR-12] Comment: Untitled". Unlike getReviewName, this assumes
        // the review is not null.
        return "[" + getReview().getPermaId() + "] " + getDescription() + ": " + getReviewName();
    }

    protected String getReviewName() {
        if (getReview() != null && !StringUtil.nullOrEmpty(getReview().getName())) {
            return getReview().getName();
        } else {
            return "Untitled";
        }
    }

    public void doNotify() {
        List<Role> roles = getRolesToNotify();
        Set<User> users = getReview().getUsersFromRoles(roles);
        // No filtering happens here; createAndAddRecipient decides what each user gets.
        for (User user : users) {
            createAndAddRecipient(user);
        }
    }

}
