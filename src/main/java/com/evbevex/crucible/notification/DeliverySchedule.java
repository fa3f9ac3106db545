package com.evbevex.crucible.notification;

/**
 * When the e-mail of a notification goes out, as stored in the user's preferences and on each
 * notification.
 */
public final class DeliverySchedule {
    /** No e-mail. */
    public static final Integer DISABLE = 0;
    /** E-mail at the next send pass. */
    public static final Integer IMMEDIATE = 1;
    /** E-mail together with the other notifications of the review, once they have settled. */
    public static final Integer BATCH = 2;
    /** The e-mail has gone out. */
    public static final Integer SENT = 3;

    private DeliverySchedule() {
    }
}
