package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Something that happened and that users are told about by e-mail: the user who acted, the review
 * (if any), a note and two references whose meaning depends on the kind of event, and one
 * {@link Notification} per recipient. Stored with its recipients; the kinds are told apart by
 * {@link #getType()}.
 */
public abstract class NotificationEvent {
    private Integer id;
    private Review review;
    private User actioner;
    private String note;
    private Integer ref1;
    private Integer ref2;
    private long createDateTime = System.currentTimeMillis();
    private Set<Notification> notifications = new HashSet<Notification>();

    protected NotificationEvent() {
    }

    protected NotificationEvent(User actioner) {
        this.actioner = actioner;
    }

    /**
     * @return one of the NotificationManager.TYPE_ numbers
     */
    public abstract Integer getType();

    public abstract String getEmailSubject();

    public abstract String getDescription();

    /**
     * @return the {@link DeliverySchedule} the user chose for this kind of event
     */
    public abstract Integer getEmailNotificationPref(User user);

    /**
     * Adds the recipients of the event.
     */
    public abstract void doNotify();

    /**
     * Adds the given user as the only recipient.
     */
    public void doNotify(User user) {
        createAndAddRecipient(user);
    }

    /**
     * Crucible users are told, except the one who acted when that user asked not to be told of
     * their own actions.
     */
    protected boolean shouldNotify(User user) {
        return user.isCrucibleEnabled()
                && !(user.getUserProfile().getDontSendMeMyNotifications() && user.equals(getActioner()));
    }

    /**
     * @return whether the event takes back the user's completion of the review
     */
    protected boolean getResetCompletionPreference(User user) {
        return false;
    }

    /**
     * @return the recipient added, or null when the user is not to be told
     */
    protected Notification createAndAddRecipient(User user) {
        if (user == null || !shouldNotify(user)) {
            return null;
        }
        Notification notification = new Notification(this, user, null, getEmailNotificationPref(user));
        notifications.add(notification);
        return notification;
    }

    /**
     * Adds a recipient known only by e-mail address; it is sent immediately.
     */
    protected Notification createAndAddRecipient(String emailAddress) {
        Notification notification = new Notification(this, null, emailAddress, DeliverySchedule.IMMEDIATE);
        notifications.add(notification);
        return notification;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public User getActioner() {
        return actioner;
    }

    public void setActioner(User actioner) {
        this.actioner = actioner;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getRef1() {
        return ref1;
    }

    public void setRef1(Integer ref1) {
        this.ref1 = ref1;
    }

    public Integer getRef2() {
        return ref2;
    }

    public void setRef2(Integer ref2) {
        this.ref2 = ref2;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(long createDateTime) {
        this.createDateTime = createDateTime;
    }

    public Date getCreateDate() {
        return new Date(createDateTime);
    }

    public Set<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(Set<Notification> notifications) {
        this.notifications = notifications;
    }
}
