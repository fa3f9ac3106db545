/*
 * Carries a share of a repository, changeset, file or review with users and raw e-mail addresses.
 * The constructor keeps the lists, URL, trimmed name, repository and id, and stores the content
 * kind's ordinal in ref1; getObjectType maps it back when the e-mail subject is built. doNotify
 * turns each listed user and address into a recipient, and delivery is always immediate.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.user.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ShareContentNotificationEvent extends NotificationEvent {
    private List<User> users;
    private List<String> emails;
    private String objectUrl;
    private String objectName;
    private String objectId;
    private String objectRepository;

    public ShareContentNotificationEvent() {
    }

    public ShareContentNotificationEvent(User actioner, List<User> users, List<String> emails, String url, String objectName, String objectRepository,
            String objectId, SharableContentType objectType, String note) {
        super(actioner);
        this.users = users;
        this.emails = emails;
        // A null note is stored as an empty string.
        if (note == null) {
            setNote("");
        } else {
            setNote(note);
        }
        setObjectUrl(url);
        setRef1(objectType.ordinal());
        // objectName must be non-null; a whitespace-only name trims to empty, and the subject then
        // shows the object id instead.
        objectName = objectName.trim();
        setObjectName(objectName);
        this.objectRepository = objectRepository;
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
      this.objectName = objectName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectRepository() {
        return objectRepository;
    }

    public void setObjectRepository(String objectRepository) {
        this.objectRepository = objectRepository;
    }

    public String getObjectUrl() {
        return objectUrl;
    }

    public void setObjectUrl(String objectUrl) {
        this.objectUrl = objectUrl;
    }

    public SharableContentType getObjectType() {
        // Requires ref1 to hold a valid ordinal; reordering SharableContentType's constants
        // changes the kind read back for stored events.
        return SharableContentType.values()[getRef1()];
    }

    public Integer getType() {
        return NotificationManager.TYPE_SHARE_CONTENT;
    }

    public String getEmailSubject() {
        StringBuilder subject = new StringBuilder();
        // Example: a changeset "Fix" in repository "core" shared by X gives: [FishEye] core: X
        // shared the changeset "Fix" with you.
        subject.append("[").append(getObjectType().getProductName()).append("] ");
        // The repository prefix is left out when the repository is null or empty.
        if(!StringUtils.isEmpty(getObjectRepository())) {
            subject.append(getObjectRepository()).append(": ");
        }
        subject.append(getActioner().getDisplayName()).append(" shared the ").append(getObjectType().getName()).append(" ");
        if (getObjectName().trim().length() == 0) {
            subject.append(getObjectId());
        } else {
            subject.append("\"").append(getObjectName()).append("\"");
        }
        subject.append(" with you");
        return subject.toString();
    }

    public String getDescription() {
        return "Content Shared";
    }

    public Integer getEmailNotificationPref(User user) {
        return DeliverySchedule.IMMEDIATE;
    }

    public void doNotify() {
        // create a recipient for each user and each e-mail address
        for(User user : this.users) {
            createAndAddRecipient(user);
        }
        // Both lists must be non-null, which only the full constructor arranges.
        for (String email : this.emails) {
            createAndAddRecipient(email);
        }
    }

    protected boolean shouldNotify(User user) {
        // Every listed user is notified without filtering.
        return true;
    }    
}
