/*
 * Enumerates the kinds of shareable content, each carrying wording for notification text and its
 * own buildEvent that forwards to the matching ShareNotificationEventFactory method. The enum acts
 * as a dispatch table: callers pass one argument list whatever the kind, and each constant passes
 * on only the parameters its factory method takes. Ordinals are stored in
 * ShareContentNotificationEvent's ref1 and read back through values(), so the constants' order is
 * part of the stored data.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

import java.util.List;

/**
 * Kinds of content that can be shared; each builds its share content
 * notification through the matching factory method.
 */
public enum SharableContentType {
    REPOSITORY("repository") {
        public ShareContentNotificationEvent buildEvent(User actioner, List<User> users, List<String> emails,
                String objectUrl, String objectName, String objectRepository, String objectId,
                ShareNotificationEventFactory f) {
            // Repositories have no object id, so objectId is dropped.
            return f.shareRepository(actioner, users, emails, objectUrl, objectName, objectRepository);
        }
    },
    CHANGESET("changeset") {
        public ShareContentNotificationEvent buildEvent(User actioner, List<User> users, List<String> emails,
                String objectUrl, String objectName, String objectRepository, String objectId,
                ShareNotificationEventFactory f) {
            return f.shareChangeset(actioner, users, emails, objectUrl, objectName, objectRepository, objectId);
        }
    },
    SOURCE("file") {
        public ShareContentNotificationEvent buildEvent(User actioner, List<User> users, List<String> emails,
                String objectUrl, String objectName, String objectRepository, String objectId,
                ShareNotificationEventFactory f) {
            return f.shareFile(actioner, users, emails, objectUrl, objectName, objectRepository, objectId);
        }
    },
    /**
     * REVIEW is the only constant marked as Crucible content, so its subject shows the Crucible
     * product name while the others show FishEye.
     */
    REVIEW("a", "review", true) {
        public ShareContentNotificationEvent buildEvent(User actioner, List<User> users, List<String> emails,
                                                        String objectUrl, String objectName, String objectRepository, String objectId,
                                                        ShareNotificationEventFactory f) {
            // The review id arrives as a string and is parsed here; a non-numeric or null objectId
            // throws NumberFormatException, and objectRepository is not passed on.
            return f.shareReview(actioner, users, emails, objectUrl, objectName, Integer.parseInt(objectId));
        }
    };

    private final String singular;
    /**
     * Display word used in subjects, for example "file" for SOURCE, separate from the constant's
     * name().
     */
    private final String name;
    private final boolean isCrucible;

    SharableContentType(String name) {
        // Single-argument constants get the article "a" and count as FishEye content.
        this("a", name, false);
    }

    SharableContentType(String singular, String name, boolean crucible) {
        this.singular = singular;
        this.name = name;
        this.isCrucible = crucible;
    }


    public String getName() {
        return name;
    }

    public String getSingular() {
        return singular;
    }

    public String getProductName() {
        return isCrucible ? "Crucible" : "FishEye";
    }

    public abstract ShareContentNotificationEvent  buildEvent(User actioner, List<User> users, List<String> emails,
                String objectUrl, String objectName, String objectRepository, String objectId,
                ShareNotificationEventFactory f);
}
