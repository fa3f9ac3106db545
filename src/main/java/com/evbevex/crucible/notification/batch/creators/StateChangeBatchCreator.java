/*
 * Merges state-change events for one review into a single email section. Events whose review is
 * missing or now in a dead state are skipped. The remaining events are rendered in arrival order.
 * The summary uses the review's current state name rather than the state in each event.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.StateNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StateChangeBatchCreator extends AbstractBatchCreator {
    static final String TEMPLATE = "batch-state-note.ftl";


    /**
     * Returns null if every event was filtered out, so callers must handle a batch that is absent.
     */
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException
    {
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Review> reviews = new HashSet<Review>();
        Set<User> actioners = new HashSet<User>();
        List<StateNotificationEvent> stateChanges = new ArrayList<StateNotificationEvent>();

        for (Notification r : notes)
        {
            if (r.getEvent() instanceof StateNotificationEvent)
            {
                StateNotificationEvent note = (StateNotificationEvent) r.getEvent();

                Review review = note.getReview();
                // Checks the review's state when the email is built, not when the event happened.
                // A review that has since reached a dead state produces no email.
                if (review == null || review.getState().isDeadState())
                {
                    continue;
                }
                stateChanges.add(note);
                notifications.add(r);
                reviews.add(review);
                actioners.add(note.getActioner());
            }

        }

        if (notifications.isEmpty())
        {
            return null;
        }

        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("stateChanges", stateChanges);
        // The template's review comes from the first note, and the subject comes from the review
        // set. Both are the same review because accepts ties the batch to one review.
        attributes.put("review", notes.get(0).getEvent().getReview());

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);

        User commonActioner = null;
        if (actioners.size() == 1)
        {
            commonActioner = actioners.iterator().next();
        }

        Review review = reviews.iterator().next();
        // With several state changes batched together, the summary shows only the latest state
        // name of the review.
        return new Batch(EmailThreadingHelper.buildSubjectForReview(review), createSummary(review.getStateName()), segment, notifications, commonActioner, EmailThreadingHelper.buildThreadIdForReview(review));

    }

    /**
     * Example: "Closed" gives "State changed to Closed", and null gives just "State changed".
     */
    protected static String createSummary(String commonState)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("State changed");

        if (commonState != null)
        {
            builder.append(" to ").append(commonState);
        }

        return builder.toString();
    }


    /**
     * A null existing event starts a batch. Otherwise the new event joins only when both events
     * refer to an equal review.
     */
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        if (newNote instanceof StateNotificationEvent &&
                (existing == null ||
                        existing.getReview().equals(newNote.getReview())))
        {
            return true;
        }
        return false;
    }

}
