/*
 * Declares one factory method per kind of shareable content, reached through
 * SharableContentType.buildEvent. Signatures differ by what identifies each kind: repositories
 * take no object id, and reviews take an Integer id and no repository.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

import java.util.List;

/**
 * Makes share notification events.
 */
public interface ShareNotificationEventFactory {

    ShareContentNotificationEvent shareReview(User actioner, List<User> users, List<String> emails, String reviewUrl, String reviewName, Integer reviewId);

    ShareContentNotificationEvent shareRepository(User actioner, List<User> users, List<String> addresses, String objectUrl, String objectName, String objectRepository);

    ShareContentNotificationEvent shareChangeset(User actioner, List<User> users, List<String> emails, String objectUrl, String objectName, String objectRepository, String objectId);

    ShareContentNotificationEvent shareFile(User actioner, List<User> users, List<String> emails, String objectUrl, String objectName, String objectRepository, String objectId);
}
