/*
 * Renders a single user mention event into a one-notification batch. The template name comes from
 * the event itself rather than a fixed constant, and no thread id is set, so mention emails carry
 * no threading id.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.evbevex.crucible.notification.MentionUserNotificationEvent;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Batches mentions.
 */
public class MentionUserBatchCreator extends AbstractBatchCreator {

    public MentionUserBatchCreator() {
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // A mention can only start a batch; any existing event makes this false.
        return existing == null && newNote instanceof MentionUserNotificationEvent;

    }

    @SuppressWarnings("unchecked")
    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException {

        // Exactly one notification is expected: more than one is rejected, and an empty list fails
        // at get(0).
        if (notes.size() > 1)
            throw new IllegalStateException("Cannot batch mention notifications");

        Notification notification = notes.get(0);
        MentionUserNotificationEvent notificationEvent =  (MentionUserNotificationEvent) notification.getEvent();

        Map<String, Object> attributes = FreemarkerUtil.init();                             
        // The same event is exposed under both keys, so a template may refer to it by either name.
        attributes.put("mention", notificationEvent);
        attributes.put("notificationEvent", notificationEvent);

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml,notificationEvent.getTemplateName());
        // The actioner comes from the event through the single-notification constructor, and the
        // thread id is null.
        return new Batch(notificationEvent.getEmailSubject(), "", segment, notification, null);
    }
}
