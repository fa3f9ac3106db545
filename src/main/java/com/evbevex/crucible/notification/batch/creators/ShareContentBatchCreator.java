/*
 * Renders an email for a single shared item: a source file or another content type, named by id
 * and/or name. It lists the sharer and the other people the same share went to, leaving out the
 * current recipient whether matched by user or by email address. It builds a Share value object
 * for the template and passes the event through as well. accepts never lets a second event join a
 * batch, and getEmailSegment throws if one is present.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class ShareContentBatchCreator extends AbstractBatchCreator
{
    /**
     * Freemarker template that reads the Share object and the raw event.
     */
    static final String TEMPLATE = "share-notification.ftl";


    /**
     * Only a fresh batch accepts a share event, so every share notification travels alone.
     */
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        return existing == null && newNote instanceof ShareContentNotificationEvent;
    }


    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException
    {
        // Enforces the one-notification rule that accepts sets up.
        if (notes.size() > 1)
        {
            // we don't allow batching of share notifications
            throw new IllegalStateException("Cannot batch share notifications");
        }

        // An empty list fails here with an index error, so at least one notification is required.
        Notification notification = notes.get(0);

        ShareContentNotificationEvent notificationEvent = (ShareContentNotificationEvent) notification.getEvent();

        Set<User> otherUsers = new HashSet<User>();
        // Every notification sent for the same share, including the one for this recipient. The
        // recipient is filtered out below.
        Set<Notification> otherNotifications = notificationEvent.getNotifications();

        Set<String> otherEmails = new HashSet<String>();

        for (Notification otherNote : otherNotifications)
        {
            User otherUser = otherNote.getUser();
            String otherEmailAddress = otherNote.getEmailAddress();

            // Notifications with a user are compared by user. Only those without a user fall back
            // to the email address, so an address is never collected for a registered user.
            if (otherUser != null)
            {
                if (!otherUser.equals(notification.getUser()))
                {
                    otherUsers.add(otherUser);
                }
            }
            else if ((otherEmailAddress != null) && !otherEmailAddress.equals(notification.getEmailAddress()))
            {
                otherEmails.add(otherEmailAddress);
            }
        }

        Map<String, Object> attributes = FreemarkerUtil.init();

        // Example: with no id, the text is just the name. For a source file named "Foo.java" with
        // id "r5", it is "Foo.java at r5". For other types with id "X1" and name "Fix", it is "X1:
        // Fix", and a blank or null name leaves just "X1".
        String linkText;
        if (StringUtils.isEmpty(notificationEvent.getObjectId()))
        {
            linkText = notificationEvent.getObjectName();
        }
        else if (notificationEvent.getObjectType() == SharableContentType.SOURCE)
        {
            // if we are sharing a source file
            linkText = notificationEvent.getObjectName() + " at " + notificationEvent.getObjectId();
        }
        else
        {
            linkText = notificationEvent.getObjectId();

            if (notificationEvent.getObjectName() != null && notificationEvent.getObjectName().trim().length() > 0)
            {
                linkText += ": " + notificationEvent.getObjectName();
            }
        }

        // The type description joins the content type's singular form and its name with a space.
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

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);


        // Uses the event's own subject and passes the note as summary text. The single
        // notification and the null go to the short Batch constructor.
        return new Batch(notificationEvent.getEmailSubject(), notificationEvent.getNote(), segment, notification, null);
    }

    /** Class used to represent the data displayed in share-notification.ftl
     *
     */
    public static class Share
    {
        /**
         * Values read by the template. The two sets are the ones passed to the constructor, not
         * copies.
         */
        private String url;
        private String linkText;
        private User from;
        private Set<User> otherUsers;
        private Set<String> otherEmails;
        private String message;
        private String typeDescription;
        private String repository;

        /**
         * The message parameter comes after typeDescription here, so callers must keep that order.
         */
        public Share(String url, String linkText, User from, Set<User> otherUsers, Set<String> otherEmails, String typeDescription, String message, String repository)
        {
            this.url = url;
            this.linkText = linkText;
            this.from = from;
            this.otherUsers = otherUsers;
            this.typeDescription = typeDescription;
            this.message = message;
            this.otherEmails = otherEmails;
            this.repository = repository;
        }

        public String getUrl()
        {
            return url;
        }

        public String getLinkText()
        {
            return linkText;
        }

        public User getFrom()
        {
            return from;
        }

        public Set<User> getOtherUsers()
        {
            return otherUsers;
        }

        public Set<String> getOtherEmails()
        {
            return otherEmails;
        }

        public String getMessage()
        {
            return message;
        }

        public String getTypeDescription()
        {
            return typeDescription;
        }

        public String getRepository()
        {
            return repository;
        }
    }
}
