/*
 * Merges reviewer completion events for one review into a single email section. It sorts actioners
 * into finished and resumed sets, but only when the review's current state still agrees with the
 * event. It also adds flags for whether every reviewer is done or none has started. The template
 * renders the section, and createSummary picks one short line. accepts keeps each batch to events
 * of a single review, which is why the first review in the set can stand for all of them.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.AllCompletedNotificationEvent;
import com.evbevex.crucible.notification.AllUncompletedNotificationEvent;
import com.evbevex.crucible.notification.CompletedNotificationEvent;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.ReviewerNotification;
import com.evbevex.crucible.notification.UncompletedNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ReviewerBatchCreator extends AbstractBatchCreator
{
    /**
     * Freemarker template for the reviewer-status section.
     */
    static final String TEMPLATE = "batch-reviewer-note.ftl";


    /**
     * Returns null when no notification is usable, so callers must handle a batch that is absent.
     */
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException
    {
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Review> reviews = new HashSet<Review>();

        Set<User> actioners = new HashSet<User>();
        Set<User> complete = new HashSet<User>();
        Set<User> uncomplete = new HashSet<User>();

        for (Notification notification : notes)
        {
            NotificationEvent event = notification.getEvent();
            if (event instanceof ReviewerNotification)
            {
                Review noteReview = event.getReview();
                if (noteReview == null) // this shouldn't be possible
                {
                    continue;
                }

                User noteActioner = event.getActioner();
                // A completion event adds its actioner to the complete set only if the review
                // still lists that actioner as completed. An actioner who later un-completes is
                // therefore not shown as finished.
                if (event instanceof CompletedNotificationEvent || event instanceof AllCompletedNotificationEvent)
                {
                    if (noteReview.isCompletedParticipant(noteActioner))
                    {
                        complete.add(noteActioner);
                    }
                }
                else if (event instanceof UncompletedNotificationEvent || event instanceof AllUncompletedNotificationEvent)
                {
                    if (!noteReview.isCompletedParticipant(noteActioner))
                    {
                        uncomplete.add(noteActioner);
                    }
                }
                else
                {
                    // Any other ReviewerNotification type is dropped entirely, so it adds nothing
                    // to the notifications, reviews or actioners.
                    continue;
                }

                // Reached even when the state check above failed. That notification still counts
                // as handled and its actioner still counts toward the common-user test.
                notifications.add(notification);
                reviews.add(noteReview);
                actioners.add(noteActioner);
            }
        }

        if (notifications.isEmpty())
        {
            return null;
        }

        Map<String, Object> attributes = FreemarkerUtil.init();
        // Every event here shares one review because of accepts, so taking any element gives that
        // review.
        Review review = reviews.iterator().next();
        attributes.put("review", review);
        attributes.put("complete", complete);
        attributes.put("uncomplete", uncomplete);

        // True when no reviewer is still active. The summary then reports that everyone has
        // finished.
        boolean allComplete = review.getCountActiveReviewers() == 0;
        attributes.put("allComplete", allComplete);

        // Needs at least one reviewer, so a review with no reviewers is never reported as all
        // uncompleted.
        boolean allUncomplete = review.getCountAllReviewers() > 0 && review.getCountCompletedReviewers() == 0;
        attributes.put("allUncomplete", allUncomplete);

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);

        // The common user is set only when exactly one person caused every included event.
        // Otherwise it stays null.
        User commonUser = null;
        if (actioners.size() == 1)
        {
            commonUser = actioners.iterator().next();
        }

        return new Batch(EmailThreadingHelper.buildSubjectForReview(review), createSummary(complete, uncomplete, allComplete), segment, notifications, commonUser, EmailThreadingHelper.buildThreadIdForReview(review));

    }

    /**
     * Checks in priority order: all complete, then any finished, then any resumed. Example:
     * complete {A}, uncomplete {B}, allComplete false gives "Finished reviewing". Empty sets with
     * allComplete false give an empty string.
     */
    protected static String createSummary(Set<User> complete, Set<User> uncomplete, boolean allComplete)
    {
        StringBuilder builder = new StringBuilder();

        if (allComplete)
        {
            builder.append("Everyone has finished reviewing");
        }
        else if (!complete.isEmpty())
        {
            builder.append("Finished reviewing");
        }
        else if (!uncomplete.isEmpty())
        {
            builder.append("Resumed reviewing");
        }

        return builder.toString();
    }


    /**
     * A null existing event starts a new batch. Otherwise the new event joins only if both events
     * refer to an equal review.
     */
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        if (newNote instanceof ReviewerNotification &&
                (existing == null ||
                        existing.getReview().equals(newNote.getReview())))
        {
            return true;
        }
        return false;
    }


}
