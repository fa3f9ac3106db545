/*
 * Renders a single changeset comment or reply event into a one-notification batch through a
 * Crucible template. The email is threaded by the event's thread key and the changeset date.
 * accepts lets such an event only start a new batch, so getEmailSegment expects exactly one
 * notification.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.evbevex.crucible.notification.BaseCsCommentNotificationEvent;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.rep.ChangeSet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates the actual email body content for changeset comments and replies notifications.
 */
public class ChangesetCommentBatchCreator extends AbstractBatchCreator {

    private static final String TEMPLATE = "cscomment-notification.ftl";

    public ChangesetCommentBatchCreator() {
    }

    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException {

        // A list of more than one notification is rejected here, and an empty list fails at
        // get(0), so exactly one is required.
        if (notes.size() > 1) {
            throw new IllegalStateException("Cannot batch changeset comment notifications");
        }
        Notification notification = notes.get(0);
        // The cast holds because accepts admits only BaseCsCommentNotificationEvent instances.
        BaseCsCommentNotificationEvent notificationEvent =(BaseCsCommentNotificationEvent) notification.getEvent();
        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("notificationEvent", notificationEvent);
        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);
        // A missing changeset gives a null date, so the thread id falls back to the dateunknown
        // form; a null thread key gives a null thread id. The summary is left empty.
        final ChangeSet cs = notificationEvent.getChangeSet();
        return new Batch(notificationEvent.getEmailSubject(),
                "",
                segment,
                notification,
                EmailThreadingHelper.buildThreadId(notificationEvent.getThreadKey(), cs == null ? null : cs.getDateValue()));
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // Only a fresh batch: any non-null existing event is refused, even another changeset
        // comment.
        return (existing == null && newNote instanceof BaseCsCommentNotificationEvent);
    }
}
