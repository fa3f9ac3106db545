/*
 * Holds one rendered email segment together with the notifications it covers, plus its subject,
 * summary, the actioner shared by those notifications and a mail thread id for threading. Fields
 * are final and set only by the constructors; the notification set passed in is kept as the same
 * reference.
 */
package com.evbevex.crucible.notification.batch;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.notification.Notification;

import java.util.Collections;
import java.util.Set;

public class Batch {

    private final String body;
    private final Set <Notification> notifications;
    /**
     * Null when the covered notifications had more than one actioner, as CommentBatchCreator
     * passes in that case.
     */
    private final User commonActioner;
    /**
     * May be null: MentionUserBatchCreator passes null, and buildThreadId returns null for a null
     * thread key.
     */
    private final String mailThreadId;
    private final String subject;
    private final String summary;


    public Batch(String subject, String summary, String body, Set<Notification> notifications, User commonActioner, String mailThreadId) {
        this.subject = subject;
        this.summary = summary;
        this.body = body;
        this.notifications = notifications;
        this.commonActioner = commonActioner;
        this.mailThreadId = mailThreadId;
    }

    /**
     * Single-notification form: the actioner comes from the notification's event, so the
     * notification must be non-null. The set is an immutable singleton and cannot be added to.
     */
    public Batch(String subject, String summary, String body, Notification notification, String mailThreadId) {
        this.subject = subject;
        this.summary = summary;
        this.body = body;
        this.commonActioner = notification.getEvent().getActioner();
        this.mailThreadId = mailThreadId;
        this.notifications = Collections.singleton(notification);
    }

    public String getSubject() {
        return subject;
    }

    public String getSummary() {
        return summary;
    }

    public String getBody() {
        return body;
    }

    public Set<Notification> getNotifications() {
        return notifications;
    }

    public User getCommonActioner() {
        return commonActioner;
    }

    public String getMailThreadId() {
        return mailThreadId;
    }
}
