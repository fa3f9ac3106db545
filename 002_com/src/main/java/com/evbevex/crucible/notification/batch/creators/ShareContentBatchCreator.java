/*
 * Turns a single share event into one email. getEmailSegment collects the share's other
 * recipients, meaning users other than this note's user and addresses other than this note's
 * address. It builds link text from the shared object's id, name and type, then hands a Share view
 * object and the raw event to the template. accepts returns true only when no event is already
 * batched, and getEmailSegment throws IllegalStateException for more than one note. The subject
 * comes from the event, and the thread id uses the fixed key "share" with the event's creation
 * date.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.SharableContentType;
import com.evbevex.crucible.notification.ShareContentNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class ShareContentBatchCreator extends AbstractBatchCreator {
    @Override
    protected String getTemplateName() {
        return "share-notification.ftl";
    }

    @Override
    public boolean accepts(final NotificationEvent existing, final NotificationEvent newNote) {

        // A share is accepted only into an empty batch, never next to an existing event.
        return existing == null &&
                newNote instanceof ShareContentNotificationEvent;
    }

    @Override
    public String getThreadId(final Collection<Notification> notes) {
        NotificationEvent event = notes.iterator().next().getEvent();
        return makeMailThreadId("share", event.getCreateDate());
    }

    @Override
    public Batch getEmailSegment(final List<Notification> notes, final TimeZone tz, final boolean isHtml) throws IOException, TemplateException {

        // More than one note throws here. An empty list reaches notes.get(0) and throws
        // IndexOutOfBoundsException.
        if (notes.size() > 1) {
            throw new IllegalStateException("Cannot batch share notifications");
        }

        Notification notification = notes.get(0);
        ShareContentNotificationEvent notificationEvent = (ShareContentNotificationEvent) notification.getEvent();

        Set<User> otherUsers = new HashSet<User>();
        Set<Notification> otherNotifications = notificationEvent.getNotifications();
        Set<String> otherEmails = new HashSet<String>();

        // The current recipient is excluded by comparing user or address, so they are not listed
        // among the others.
        for (Notification otherNote : otherNotifications) {
            User otherUser = otherNote.getUser();
            String otherEmailAddress = otherNote.getEmailAddress();

            // a share goes either to a user or to an email address
            if (otherUser != null) {
                if (!otherUser.equals(notification.getUser())) {
                    otherUsers.add(otherUser);
                }
            } else {
                if (otherEmailAddress != null && !otherEmailAddress.equals(notification.getEmailAddress())) {
                    otherEmails.add(otherEmailAddress);
                }
            }
        }

        Map<String, Object> attributes = FreemarkerUtil.init();

        String linkText;

        // With an empty id the link is just the name. SOURCE gives "name at id". Other types give
        // the id, plus ": name" when the name has non-blank text. For example, id "7" with name
        // "Fix" gives "7: Fix", and with name "  " gives "7".
        if (StringUtils.isEmpty(notificationEvent.getObjectId())) {
            linkText = notificationEvent.getObjectName();
        } else {
            if (notificationEvent.getObjectType() == SharableContentType.SOURCE) {
                linkText = notificationEvent.getObjectName() + " at " + notificationEvent.getObjectId();
            } else {
                linkText = notificationEvent.getObjectId();
                if (notificationEvent.getObjectName() != null && notificationEvent.getObjectName().trim().length() > 0) {
                    linkText += ": " + notificationEvent.getObjectName();
                }
            }
        }

        // The type description is the type's singular text and name joined by a space.
        Share share = new Share(
                notificationEvent.getObjectUrl(),
                linkText,
                notificationEvent.getActioner(),
                otherUsers,
                otherEmails,
                notificationEvent.getObjectType().getSingular() + " " + notificationEvent.getObjectType().getName(),
                notificationEvent.getNote(),
                notificationEvent.getObjectRepository());

        attributes.put("share", share);
        attributes.put("notificationEvent", notificationEvent);

        String segment = makeEmailNote(attributes, isHtml);

        // This Batch constructor takes the single notification. The thread id reads the first
        // element of notes.
        return new Batch(notificationEvent.getEmailSubject(), segment, notification, getThreadId(notes));

    }

    /**
     * Holder read by the share template through its getters. The constructor stores the sets as
     * passed, without copying them.
     */
    public static class Share {
        private String url;
        private String linkText;
        private User from;
        private Set<User> otherUsers;
        private Set<String> otherEmails;
        private String message;
        private String typeDescription;
        private String repository;

        public Share(String url, String linkText, User from, Set<User> otherUsers, Set<String> otherEmails,
                     String typeDescription, String message, String repository) {
            this.url = url;
            this.linkText = linkText;
            this.from = from;
            this.otherUsers = otherUsers;
            this.typeDescription = typeDescription;
            this.message = message;
            this.otherEmails = otherEmails;
            this.repository = repository;
        }

        public String getUrl() {
            return url;
        }

        public String getLinkText() {
            return linkText;
        }

        public User getFrom() {
            return from;
        }

        public Set<User> getOtherUsers() {
            return otherUsers;
        }

        public Set<String> getOtherEmails() {
            return otherEmails;
        }

        public String getMessage() {
            return message;
        }

        public String getTypeDescription() {
            return typeDescription;
        }

        public String getRepository() {
            return repository;
        }
    }
}
