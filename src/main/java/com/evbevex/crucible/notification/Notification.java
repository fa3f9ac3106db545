package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

/**
 * One recipient of a {@link NotificationEvent}: a user, or an e-mail address, and the
 * {@link DeliverySchedule} of its e-mail, which becomes SENT (or DISABLE) once handled. The per
 * user flag records what the event reset for the user: 1 the file had been read, 2 the user had
 * completed the review.
 */
public class Notification {
    private Integer id;
    private NotificationEvent noteStore;
    private User user;
    private String emailAddress;
    private Integer email;
    private int perUserFlag;

    public Notification() {
    }

    public Notification(NotificationEvent event, User user, String emailAddress, Integer email) {
        this.noteStore = event;
        this.user = user;
        this.emailAddress = emailAddress;
        this.email = email;
    }

    public NotificationEvent getEvent() {
        return noteStore;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public NotificationEvent getNoteStore() {
        return noteStore;
    }

    public void setNoteStore(NotificationEvent noteStore) {
        this.noteStore = noteStore;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Integer getEmail() {
        return email;
    }

    public void setEmail(Integer email) {
        this.email = email;
    }

    public int getPerUserFlag() {
        return perUserFlag;
    }

    public void setPerUserFlag(int perUserFlag) {
        this.perUserFlag = perUserFlag;
    }
}
