package com.evbevex.crucible.notification.batch.creators;

import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

/**
 * Makes one e-mail out of the notifications of one recipient that belong together.
 */
public interface BatchCreator {
    /**
     * @return the e-mail of the notifications, with times shown in the given time zone
     */
    Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException;

    /**
     * @param existing the first event of the batch, or null for an empty batch
     * @return whether the new event goes into the same e-mail
     */
    boolean accepts(NotificationEvent existing, NotificationEvent newNote);
}
