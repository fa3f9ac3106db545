/*
 * Base for review notifications that can push participants back to an incomplete state. doNotify
 * skips users without Crucible enabled, and the actioner when they opted out of their own
 * notifications. A created notification is flagged with whether the user had read the file or was
 * all complete. For every user whose subclass preference says to reset, the file is marked unread
 * and the participant is set incomplete, whether or not they were notified.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.fisheye.config.SpringContext;

import java.util.Date;
import java.util.List;
import java.util.Set;

public abstract class ForceCompleteStatusChangeNotificationEvent extends BaseReviewNotificationEvent {
    private UnreadFileManager unreadFileManager;

    protected ForceCompleteStatusChangeNotificationEvent() {
    }

    public ForceCompleteStatusChangeNotificationEvent(User actioner, Review review) {
        super(actioner);
        setReview(review);
    }

    public void doNotify() {

        List<Role> roles = getRolesToNotify();
        Set<User> users = getReview().getUsersFromRoles(roles);
        for (User user : users) {
            ReviewParticipant p = null;
            // Skips users without Crucible enabled, and skips the actioner when they asked not to
            // receive their own notifications.
            if (user.isCrucibleEnabled() && !(user.getUserProfile().getDontSendMeMyNotifications() && user.equals(getActioner()))) {
                Notification r = createAndAddRecipient(user);
                // The state is recorded before any reset. Flag 1 means the file had been read;
                // flag 2 means the participant was all complete and overwrites 1.
                if (r != null && getResetCompletionPreference(user)) {
                    p = getReview().getParticipant(user);
                    if (p != null) {
                        // flag whether the file had been read and whether the participant was complete
                        FileRevisionExtraInfo frx = getFrx();
                        if (frx != null && p.isRead(frx)) {
                            r.setPerUserFlag(1);
                        }
                        if (p.isAllComplete()) {
                            r.setPerUserFlag(2);
                        }
                    }
                }
            }
            // we aren't really interested in the notification as a factor here - if it's appropriate and the user
            // wants their incompleteness reset - do it!
            if (getResetCompletionPreference(user)) {
                if (p == null) {
                    p = getReview().getParticipant(user);
                }
                uncheckFrxs(p);
                getReview().setReviewerIncomplete(p);
            }
        }
    }

    protected void uncheckFrxs(ReviewParticipant p) {
        if (p == null) {
            return;
        }
        FileRevisionExtraInfo frx = getFrx();
        if (frx != null) {
            // The file is marked unread as of the time its latest revision was added.
            getUnreadFileManager().markAsUnread(p, frx, new Date(frx.getLatestRevisionAddDateTime()));
        }
        // without an frx there are no files to mark as unread.
    }

    private UnreadFileManager getUnreadFileManager() {
        // Looked up from the Spring context on first use and then cached.
        if (unreadFileManager == null) {
            unreadFileManager = SpringContext.getComponentByClass(UnreadFileManager.class);
        }
        return unreadFileManager;
    }

    protected abstract boolean getResetCompletionPreference(User user);

    public String getDescription() {
        return "Review updated";
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getAutoUncompleteEmailNotification();
    }
}
