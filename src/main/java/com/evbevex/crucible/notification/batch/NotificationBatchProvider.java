package com.evbevex.crucible.notification.batch;

import com.evbevex.crucible.notification.NotificationEvent;

/**
 * Tells which batch creator makes the e-mail of a kind of notification.
 */
public interface NotificationBatchProvider {
    BatchCreatorType getBatcher(NotificationEvent note);
}
