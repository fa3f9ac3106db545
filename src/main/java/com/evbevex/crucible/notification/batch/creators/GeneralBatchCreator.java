/*
 * Renders a single general review notification into a one-notification batch. The event's note
 * serves as the summary, and the subject and thread id come from the review. Because both this and
 * CommentBatchCreator use buildThreadIdForReview, their emails for the same review share a thread
 * id.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.GeneralNotificationEvent;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Create the general content for the general notification.
 */
public class GeneralBatchCreator extends AbstractBatchCreator {

    private static final String TEMPLATE = "general-notification.ftl";

    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException {

        // Exactly one notification is expected: more than one is rejected, and an empty list fails
        // at get(0).
        if (notes.size() > 1)
            throw new IllegalStateException("Cannot batch general notifications");

        Notification notification = notes.get(0);
        // The cast holds because accepts admits only GeneralNotificationEvent instances.
        GeneralNotificationEvent notificationEvent = (GeneralNotificationEvent) notification.getEvent();
        
        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("notificationEvent", notificationEvent);
        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);

        Review review = notificationEvent.getReview();
        return new Batch(EmailThreadingHelper.buildSubjectForReview(review),
        		notificationEvent.getNote(), 
                segment,
                notification,
                EmailThreadingHelper.buildThreadIdForReview(review));
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // Only starts a new batch, so general notifications are never merged.
        return (existing == null && newNote instanceof GeneralNotificationEvent);
    }
}
