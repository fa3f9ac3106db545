package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Review;

import java.util.List;
import java.util.Set;

/**
 * Records notifications of review and changeset events for their recipients and sends them by
 * e-mail, immediately or in batches. The types number the kinds of notification (stored with
 * each notification); each kind has its own e-mail.
 */
public interface NotificationManager {
    Integer TYPE_STATE_CHANGE = 1;
    Integer TYPE_GENERAL = 2;
    Integer TYPE_REVIEWER_COMPLETE = 3;
    Integer TYPE_REVIEWER_INCOMPLETE = 4;
    Integer TYPE_ALL_COMPLETE = 5;
    Integer TYPE_ALL_NO_LONGER_COMPLETE = 6;
    Integer TYPE_COMMENTED = 7;
    Integer TYPE_REPLIED = 8;
    Integer TYPE_REVISION_ADDED = 9;
    Integer TYPE_CS_COMMENTED = 10;
    Integer TYPE_CS_REPLIED = 11;
    Integer TYPE_PLUGIN = 12;
    Integer TYPE_REMINDER = 13;
    Integer TYPE_SHARE_CONTENT = 14;
    Integer TYPE_MENTION_USER_IN_CHANGESET_COMMENT = 15;
    Integer TYPE_MENTION_USER_IN_REVIEW_COMMENT = 16;
    Integer TYPE_MENTION_USER_IN_REVIEW_DESCRIPTION = 17;

    void start();

    void stop();

    List<Notification> getNotifications(boolean toSend, Long afterDate);

    void noteGeneralMsg(Review review, User user, User to, String message);

    void noteFRXRevisionAdded(Review review, FRXRevision frxRev, User user);

    void notePluginMsg(User actioner, Set<User> recipients, String groupType, String subject, String htmlBody,
                       String textBody);

    void doShareContent(ShareContentNotificationEvent notificationEvent);

    void findAndFireReminders();
}
