package com.evbevex.crucible.notification.batch;

import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.logging.Logs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps notification type codes to the creator type that batches them. Each code maps to at most
 * one creator.
 */
public class DefaultNotificationBatchProvider implements NotificationBatchProvider {

    private final Map <BatchCreatorType, Set<Integer>> batchTypes = new HashMap<BatchCreatorType, Set<Integer>>();
        // Acts as a type uniqueness checker.
    private final Set<Integer> notificationTypes = new HashSet<Integer>();

    /**
     * Several codes can share one creator; for example, the four reviewer-status codes all go to
     * REVIEWER. A code registered twice is logged and ignored, so the first registration wins.
     */
    public DefaultNotificationBatchProvider() {
        registerNotification(NotificationManager.TYPE_STATE_CHANGE, BatchCreatorType.STATE_CHANGE);
        registerNotification(NotificationManager.TYPE_GENERAL, BatchCreatorType.GENERAL);
        registerNotification(NotificationManager.TYPE_REVIEWER_COMPLETE, BatchCreatorType.REVIEWER);
        registerNotification(NotificationManager.TYPE_REVIEWER_INCOMPLETE, BatchCreatorType.REVIEWER);
        registerNotification(NotificationManager.TYPE_ALL_COMPLETE, BatchCreatorType.REVIEWER);
        registerNotification(NotificationManager.TYPE_ALL_NO_LONGER_COMPLETE, BatchCreatorType.REVIEWER);
        registerNotification(NotificationManager.TYPE_COMMENTED, BatchCreatorType.COMMENT);
        registerNotification(NotificationManager.TYPE_REPLIED, BatchCreatorType.COMMENT);
        registerNotification(NotificationManager.TYPE_REVISION_ADDED, BatchCreatorType.REVISION_ADDED);
        registerNotification(NotificationManager.TYPE_CS_COMMENTED, BatchCreatorType.CHANGESET_COMMENT);
        registerNotification(NotificationManager.TYPE_CS_REPLIED, BatchCreatorType.CHANGESET_COMMENT);
        registerNotification(NotificationManager.TYPE_PLUGIN, BatchCreatorType.PLUGIN);
        registerNotification(NotificationManager.TYPE_REMINDER, BatchCreatorType.REMINDER);
        registerNotification(NotificationManager.TYPE_SHARE_CONTENT, BatchCreatorType.SHARE_CONTENT);
        registerNotification(NotificationManager.TYPE_MENTION_USER_IN_CHANGESET_COMMENT, BatchCreatorType.MENTION_USER);
        registerNotification(NotificationManager.TYPE_MENTION_USER_IN_REVIEW_COMMENT, BatchCreatorType.MENTION_USER);
        registerNotification(NotificationManager.TYPE_MENTION_USER_IN_REVIEW_DESCRIPTION, BatchCreatorType.MENTION_USER);
    }

    /**
     * Register a notification type with a message creator.
     * @param noteType the note type to register
     * @param messageCreator the note type's respective message creator
     * @return true if this was a new registration that was successful, otherwise false, and the
     * registration is not set.
     */
    public boolean registerNotification(Integer noteType, BatchCreatorType messageCreator) {
        // add returns false for a code already seen. Without this check, a code could land under
        // two creators, and getBatcher would then return whichever one HashMap iteration reaches
        // first.
        if (!notificationTypes.add(noteType)) {
            Logs.APP_LOG.warn("Tried to register notification type " + noteType + " to " + messageCreator.name() + ". " +
                                   "Cannot register same type more than once.");
            return false;
        }

        // The per-creator set is created on the first registration for that creator.
        Set<Integer> noteTypes = batchTypes.get(messageCreator);
        if (noteTypes == null) {
            noteTypes = new HashSet<Integer>();
            batchTypes.put(messageCreator, noteTypes);
        }
        noteTypes.add(noteType);
        return true;
    }

    /**
     * Determines the batch type for the given notification event.
     * @param note the notification event to find a batcher for
     * @return the batch type for the given notification event
     */
    @Override
    public final BatchCreatorType getBatcher(NotificationEvent note) {
        // Returns null for an unregistered type, so callers must handle null. The contains check
        // skips the full scan for unknown codes.
        Integer noteType = note.getType();
        if (notificationTypes.contains(noteType)) {
            for (BatchCreatorType messageCreator : batchTypes.keySet()) {
                for (Integer type: batchTypes.get(messageCreator)) {
                    // equals, not ==, because boxed Integers outside the small cached range are
                    // distinct objects.
                    if (type.equals(noteType)) {
                        return messageCreator;
                    }
                }
            }
        }
        return null;
    }
}
