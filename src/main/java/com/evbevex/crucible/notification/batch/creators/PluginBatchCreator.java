/*
 * Batches plugin notification events that share a group type and an email subject into one segment
 * rendered through a FishEye template. Only the first event supplies the subject, body, actioner
 * and creation date, and the others add only their notifications to the batch. The thread id is
 * built from the group type and the first event's creation date.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.PluginNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PluginBatchCreator extends AbstractBatchCreator {

    private static final String TEMPLATE = "plugin-notification.ftl";

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // Because && binds tighter than ||, a null existing always starts a batch. Otherwise the
        // group types and the email subjects must both be equal.
        if (newNote instanceof PluginNotificationEvent && (existing == null ||
                ((PluginNotificationEvent) existing).getGroupType().equals(((PluginNotificationEvent) newNote).getGroupType()) &&
                existing.getEmailSubject().equals(newNote.getEmailSubject())))
            return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException {
        // notes must be non-empty; this first event stands for the whole batch.
        PluginNotificationEvent event = (PluginNotificationEvent) notes.iterator().next().getEvent();

        Map<String, Object> attributes = FreemarkerUtil.init();
        Review review = notes.get(0).getEvent().getReview();
        attributes.put("review", review);
        attributes.put("timezone", tz);
        // Chooses the HTML or plain text body to match the requested format.
        attributes.put("body", isHtml ? event.getHtmlBody() : event.getTextBody());

        String segment = emailTemplateRender.renderFishEyeTemplate(attributes, isHtml, TEMPLATE);
        // Copying notes into a HashSet collapses duplicate notifications.
        return new Batch(event.getEmailSubject(),
                "", //todo should we have some sort of summary option available for plugins?
                segment,
                new HashSet(notes),
                event.getActioner(),
                EmailThreadingHelper.buildThreadId(event.getGroupType(), event.getCreateDate()));
    }

}
