package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

/**
 * A message a plugin sends to given users: its group (events of one group are sent together), the
 * subject, and an HTML and a text body.
 */
public class PluginNotificationEvent extends NotificationEvent {
    private String groupType;
    private String subject;
    private String htmlBody;
    private String textBody;

    public PluginNotificationEvent() {
    }

    public PluginNotificationEvent(User actioner, String groupType, String subject, String htmlBody, String textBody) {
        super(actioner);
        this.groupType = groupType;
        this.subject = subject;
        this.htmlBody = htmlBody;
        this.textBody = textBody;
    }

    public Integer getType() {
        return NotificationManager.TYPE_PLUGIN;
    }

    public String getEmailSubject() {
        return subject;
    }

    public String getDescription() {
        return "Plugin message";
    }

    public Integer getEmailNotificationPref(User user) {
        return user.getUserProfile().getGeneralEmailNotification();
    }

    /**
     * The recipients are always given, through {@link #doNotify(User)}.
     */
    public void doNotify() {
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }
}
