package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;

import java.util.List;
import java.util.Set;

/**
 * Base class for review notification events, ensuring that all review-related events
 * have the same appearance for the user.
 */
public abstract class BaseReviewNotificationEvent extends NotificationEvent {

    public BaseReviewNotificationEvent() {
    }

    /**
     * Constructor providing an actioner. Protected, since only subclasses instantiating.
     *
     * @param actioner user instigating the action causing this event
     */
    protected BaseReviewNotificationEvent(User actioner) {
        super(actioner);
    }

    /**
     * Implement to indicate which roles should be notified for this event
     *
     * @return roles to be notified
     */
    public abstract List<Role> getRolesToNotify();

    /**
     * Recipients come from the review's role holders for the roles this event names. The result is
     * a Set, so each user appears once.
     */
    public Set<User> getUsersToNotify() {
        List<Role> roles = getRolesToNotify();
        return getReview().getUsersFromRoles(roles);
    }

    public FileRevisionExtraInfo getFrx() {
        // By default there is no file revision. Subclasses tied to a file override this.
        return null;
    }

    @Override
    public String getEmailSubject() {
        // The subject depends only on the review, so every event for one review gets the same
        // subject.
        return EmailThreadingHelper.buildSubjectForReview(getReview());
    }

    @Override
    public void doNotify() {
        Set<User> users = getUsersToNotify();
        for (User user : users) {
            // One recipient entry per user in the set.
            createAndAddRecipient(user);
        }
    }

}
