package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

/**
 * A user was mentioned (@name) by another. The mentioned user is the only recipient and is told at
 * once. The note holds the perma id of what holds the mention, the url and the mentioned user's
 * name are kept too.
 */
public abstract class MentionUserNotificationEvent extends NotificationEvent {
    private String url;
    private User mentioned;

    protected MentionUserNotificationEvent() {
    }

    protected MentionUserNotificationEvent(User mentioning, String permId, String url, User mentioned) {
        super(mentioning);
        setNote(permId);
        this.url = url;
        this.mentioned = mentioned;
    }

    /**
     * @return the name of the e-mail template for this kind of mention
     */
    public abstract String getTemplateName();

    public Integer getEmailNotificationPref(User user) {
        return DeliverySchedule.IMMEDIATE;
    }

    public void doNotify() {
        createAndAddRecipient(mentioned);
    }

    /**
     * The mentioned user is told whoever mentioned them, themselves included.
     */
    protected boolean shouldNotify(User user) {
        return user.isActive();
    }

    public String getPermId() {
        return getNote();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public User getMentioned() {
        return mentioned;
    }

    public void setMentioned(User mentioned) {
        this.mentioned = mentioned;
    }
}
