/*
 * Builds one reminder email that can cover several reviews, one section per distinct review. Each
 * notification is turned into a ReviewReminderSegment that holds the recipient's progress and a
 * readable due time. The segments are kept once per review id, sorted by due time, and rendered
 * through a Freemarker template. The subject names up to three of the earliest-due reviews by
 * perma id. Because accepts ignores the existing event, reminders for different reviews land in
 * the same batch.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.ReviewReminderNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.primitives.Longs;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Responsible for creating the segments for Review Reminder notifications.
 * It is used for review reminder emails.
 *
 */
public class ReminderBatchCreator extends AbstractBatchCreator
{
    /**
     * Freemarker template that renders the whole list of reminder segments.
     */
    private static final String TEMPLATE = "review-reminder-notification.ftl";
    /**
     * The subject lists at most this many review keys; any further reviews appear only in the
     * body.
     */
    private static final int MAX_REVIEW_KEYS_IN_SUBJECT = 3;

    /**
     * Segment data passed to the notification
     */
    public static class ReviewReminderSegment
    {
        private final Review review;
        private final int percentCompleted;
        private final String prettyDueDateString;
        private final String message;
        private final User actioner;
        private final boolean isReviewer;
        private final boolean hasCompleted;


        /**
         * A single formatter shared by every segment. SimpleDateFormat keeps mutable state and its
         * time zone is changed per call, so each use must hold its lock.
         */
        private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mma");

        public Review getReview()
        {
            return review;
        }

        public String getMessage()
        {
            return message;
        }

        public boolean isHasCompleted()
        {
            return hasCompleted;
        }

        public int getPercentCompleted()
        {
            return percentCompleted;
        }

        public String getDueDateString()
        {
            return prettyDueDateString;
        }

        public User getActioner()
        {
            return actioner;
        }

        public boolean isRecipientReviewer()
        {
            return isReviewer;
        }

        /**
         * Looks up the recipient's participant record on the review. The constructor reads from
         * that record straight away, so the recipient must be a participant of the review.
         */
        public static ReviewReminderSegment create(Review review, User actioner, User recipient, String message, TimeZone tz, Date now)
        {
            ReviewParticipant participantRecipient = review.getParticipant(recipient);
            return new ReviewReminderSegment(review, actioner, participantRecipient, message, tz, now);
        }

        /**
         * Copies the recipient's reviewer flag, completion flag and percentage at build time, so
         * the segment shows those values as they were when the email was built.
         */
        private ReviewReminderSegment(Review review, User actioner, ReviewParticipant participantRecipient, String message, TimeZone tz, Date now)
        {
            this.review = review;
            this.message = message;

            this.prettyDueDateString = getPrettyTimePeriod(review, tz, now);
            this.isReviewer = participantRecipient.isReviewer();
            this.hasCompleted = participantRecipient.isAllComplete();
            this.percentCompleted = participantRecipient.getPercentageComplete();
            this.actioner = actioner;
        }

        /**
         * Returns null when the review has no due date, so the template must handle a missing due
         * string. Otherwise it joins the lower-cased time with the day name that
         * DateHelper.fuzzyDayName gives relative to now.
         */
        private String getPrettyTimePeriod(Review review, TimeZone tz, Date now)
        {
            if (review.getDueDate() == null)
            {
                return null;
            }
            String time;
            // Setting the zone and formatting happen under one lock, so another thread cannot
            // change the zone between the two steps.
            synchronized (timeFormatter)
            {
                timeFormatter.setTimeZone(tz);
                time = timeFormatter.format(review.getDueDate());
            }
            String dayName = DateHelper.fuzzyDayName(review.getDueDateTime(), now.getTime(), tz, Locale.getDefault());

            // Example: a due time that formats as "3:05PM" becomes "3:05pm" followed by a space
            // and the fuzzy day name.
            return String.format("%s %s", time.toLowerCase(), dayName);
        }
    }

    /**
     * Accepts any reminder event whatever the existing event is, so this batch is not tied to a
     * single review.
     */
    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote)
    {
        return newNote instanceof ReviewReminderNotificationEvent;
    }

    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException
    {
        // Read once so that every segment in this email measures its fuzzy day against the same
        // moment.
        final Date now = new Date();

        List<ReviewReminderSegment> reminderAttributes = new ArrayList<ReviewReminderSegment>();
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Integer> reviewsIncluded = new HashSet<Integer>(); // each review is included only once, even if it appears in several notifications

        for (Notification note : notes)
        {
            ReviewReminderNotificationEvent noteEvent = (ReviewReminderNotificationEvent) note.getEvent();
            ReviewReminderSegment segmentData = ReviewReminderSegment.create(noteEvent.getReview(), noteEvent.getActioner(), note.getUser(), noteEvent.getNote(), tz, now);

            // The first notification seen for a review wins. Later notifications for the same
            // review are left out of both the segment list and the notification set that goes into
            // the Batch.
            if (segmentData != null && !reviewsIncluded.contains(segmentData.review.getId()))
            {
                reviewsIncluded.add(segmentData.review.getId());
                reminderAttributes.add(segmentData);
                notifications.add(note);
            }
        }

        // first, sort by due date
        Collections.sort(reminderAttributes, new Comparator<ReviewReminderSegment>() {
            // Sorts in ascending due-time order, so the reviews due soonest come first in the body
            // and supply the subject keys.
            public int compare(ReviewReminderSegment o1, ReviewReminderSegment o2)
            {
                //noinspection ConstantConditions
                return Longs.compare(o1.review.getDueDateTime(), o2.review.getDueDateTime());
            }
        });

        List<String> reviewKeysForSubject = new ArrayList<String>(MAX_REVIEW_KEYS_IN_SUBJECT);
        for (ReviewReminderSegment segment : reminderAttributes)
        {
            // Stops after three keys. With five reviews, only the three earliest-due perma ids are
            // collected.
            if (reviewKeysForSubject.size() == MAX_REVIEW_KEYS_IN_SUBJECT)
            {
                break;    
            }
            reviewKeysForSubject.add(segment.review.getPermaId());
        }

        // Example: keys K1, K2 and K3 give "[Crucible] Review Reminders: K1, K2, K3". An empty
        // segment list leaves nothing after the colon.
        final String emailSubject = String.format("[Crucible] Review Reminders: %s", StringUtil.join(reviewKeysForSubject, ", "));
        

        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("segmentDataList", reminderAttributes);

        // Unlike the review-scoped creators, this passes an empty summary and nulls where those
        // creators pass a common actioner and a thread id.
        return new Batch(emailSubject, "", emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE), notifications, null, null);

    }
}
