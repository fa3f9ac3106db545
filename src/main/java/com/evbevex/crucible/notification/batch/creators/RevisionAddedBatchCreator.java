/*
 * Gathers revision-added events for one review into one email section. Events whose file-revision
 * entry or revision has since been removed are skipped. The rest are grouped by the entry's perma
 * id and counted once each. All of the review's file entries are then ordered so that entries with
 * new revisions come first, alphabetically by path within each group. The template renders that
 * list, and the summary states the count.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.RevisionAddedNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class RevisionAddedBatchCreator extends AbstractBatchCreator
{
    /**
     * Freemarker template for the revision-added section.
     */
    static final String TEMPLATE = "batch-revision-added-note.ftl";


    /**
     * Returns null when every event was skipped, so callers must handle a batch that is absent.
     */
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException
    {
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Review> reviews = new HashSet<Review>();
        Set<User> actioners = new HashSet<User>();

        Map<String, Set<RevisionAddedNotificationEvent>> newRevisions = new HashMap<String, Set<RevisionAddedNotificationEvent>>();
        int revisionsAddedCount = 0;

        for (Notification notification : notes)
        {
            if (notification.getEvent() instanceof RevisionAddedNotificationEvent)
            {
                RevisionAddedNotificationEvent event = (RevisionAddedNotificationEvent) notification.getEvent();

                // the following check ensures that the frx revision still exists
                if (event.getFrx() == null || !event.getFrx().getFrxRevisions().contains(event.getFRXRevision()))
                {
                    continue;
                }

                Review review = event.getReview();
                if (review == null) // this should not be possible
                {
                    continue;
                }

                notifications.add(notification);
                reviews.add(review);
                actioners.add(event.getActioner());

                // The map is keyed by the file entry's perma id. The template looks up each entry
                // of orderedFrxs in it to find which entries have new revisions.
                Set<RevisionAddedNotificationEvent> newFileRevs = newRevisions.get(event.getFrx().getPermaId());

                if (newFileRevs == null)
                {
                    newFileRevs = new HashSet<RevisionAddedNotificationEvent>();
                    newRevisions.put(event.getFrx().getPermaId(), newFileRevs);
                }

                // The count goes up only when the set did not already hold an equal event, so
                // duplicate events for one entry are counted once.
                if (newFileRevs.add(event)) 
                {
                    revisionsAddedCount++;
                }

            }
        }

        if (notifications.isEmpty())
        {
            return null;
        }

        List<FileRevisionExtraInfo> orderedFrxs = new ArrayList<FileRevisionExtraInfo>();

        // Takes every file entry of the review, including entries with no new revisions. The list
        // is copied so that sorting does not touch the review's own collection.
        orderedFrxs.addAll(notes.get(0).getEvent().getReview().getFrxs());

        Collections.sort(orderedFrxs, new Comparator<FileRevisionExtraInfo>() {
            public int compare(FileRevisionExtraInfo frx1, FileRevisionExtraInfo frx2)
            {
                // Each entry scores 1 if it has new revisions and 0 otherwise. Example: frx1
                // scores 1 and frx2 scores 0, so diff is -1 and frx1 sorts first. Equal scores
                // fall back to comparing the paths.
                int notes1 = newRevisions.get(frx1.getPermaId()) == null ? 0 : 1;
                int notes2 = newRevisions.get(frx2.getPermaId()) == null ? 0 : 1;

                int diff = notes2 - notes1;
                if (diff != 0)
                {
                    return diff;
                }
                return frx1.getFePath().compareTo(frx2.getFePath());
            }
        });

        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("orderedFrxs", orderedFrxs);
        attributes.put("newRevisions", newRevisions);
        attributes.put("revisionsAddedCount", revisionsAddedCount);
        // Reads the review from the first note, which matches the review in the set only because
        // accepts ties the batch to one review.
        attributes.put("review", notes.get(0).getEvent().getReview());

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);

        User commonActioner = null;
        // The common actioner is set only when one person added every included revision.
        if (actioners.size() == 1)
        {
            commonActioner = actioners.iterator().next();
        }

        Review review = reviews.iterator().next();
        return new Batch(EmailThreadingHelper.buildSubjectForReview(review), createSummary(revisionsAddedCount), segment, notifications, commonActioner, EmailThreadingHelper.buildThreadIdForReview(review));

    }

    /**
     * Joins the count, the phrase that pluralise returns for that count, and " added".
     */
    protected static String createSummary(int revisionsAddedCount)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(revisionsAddedCount).append(ExpressionUtil.pluralise(" file revision", " file revisions", revisionsAddedCount)).append(" added");
        return builder.toString();
    }


    /**
     * Starts a new batch on a null existing event, and otherwise joins only events of an equal
     * review.
     */
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        if (newNote instanceof RevisionAddedNotificationEvent &&
                (existing == null ||
                        existing.getReview().equals(newNote.getReview())))
        {
            return true;
        }
        return false;
    }


}
