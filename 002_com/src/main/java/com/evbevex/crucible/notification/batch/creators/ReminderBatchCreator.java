/*
 * Builds one reminder email from a list of review-reminder notifications. Each note becomes a
 * ReviewReminderSegment holding the recipient's progress on the review and a formatted due time,
 * and only the first segment per review id is kept. The segments are sorted by due date, and the
 * perma ids of up to three of them go into the subject. The segment list is rendered through
 * makeEmailNote, and the Batch carries only the notifications that contributed a segment. accepts
 * takes any reminder event whatever is already batched, and getThreadId returns null.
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ReminderBatchCreator extends AbstractBatchCreator {
    private static final String TEMPLATE = "review-reminder-notification.ftl";

    /**
     * The maximum number of review names to add to the subject.
     */
    private static final int MAX_REVIEW_KEYS_IN_SUBJECT = 3;

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // The existing event is ignored, so a reminder is accepted next to any event already in
        // the batch.
        return newNote instanceof ReviewReminderNotificationEvent;
    }

    @Override
    public String getThreadId(Collection<Notification> notes) {
        // Reminders get no thread id.
        return null;
    }

    @Override
    public Batch getEmailSegment(final List<Notification> notes, final TimeZone tz, final boolean isHtml) throws IOException, TemplateException {
        // One timestamp is taken before the loop so every segment's relative day name is worked
        // out against the same instant.
        final Date now = new Date();
        final List<ReviewReminderSegment> reminderAttributes = new ArrayList<ReviewReminderSegment>();
        final Set<Notification> notifications = new HashSet<Notification>();
        final Set<Integer> reviewsIncluded = new HashSet<Integer>();
        for (Notification note : notes) {
            // A note whose event is not a ReviewReminderNotificationEvent makes this cast throw
            // ClassCastException.
            final ReviewReminderNotificationEvent noteEvent = (ReviewReminderNotificationEvent) note.getEvent();
            final ReviewReminderSegment segmentData = ReviewReminderSegment.create(noteEvent.getReview(), noteEvent.getActioner(), note.getUser(), noteEvent.getNote(), tz, now);
            if (segmentData != null) {
                // Dedup by review id: if two reminders for the same review arrive, only the first
                // note's segment is kept. The second note is not added to the notifications set
                // either.
                if (!reviewsIncluded.contains(segmentData.review.getId())) {
                    reviewsIncluded.add(segmentData.review.getId());
                    reminderAttributes.add(segmentData);
                    notifications.add(note);
                }
            }
        }

        // Sort by due date.
        Collections.sort(reminderAttributes, new Comparator<ReviewReminderSegment>() {
            @Override
            public int compare(final ReviewReminderSegment o1, final ReviewReminderSegment o2) {
                return Longs.compare(o1.review.getDueDateTime(), o2.review.getDueDateTime());
            }
        });

        // The loop stops once three keys are collected. With five sorted segments, only the three
        // earliest due perma ids reach the subject, giving a subject like "[Crucible] Review
        // Reminders: A, B, C".
        List<String> reviewKeysForSubject = new ArrayList<String>(MAX_REVIEW_KEYS_IN_SUBJECT);
        for (final ReviewReminderSegment segment : reminderAttributes) {
            if (reviewKeysForSubject.size() == MAX_REVIEW_KEYS_IN_SUBJECT) {
                break;
            } else {
                reviewKeysForSubject.add(segment.review.getPermaId());
            }
        }

        final String emailSubject = String.format("[Crucible] Review Reminders: %s", StringUtil.join(reviewKeysForSubject, ", "));

        // The template reads the sorted segments under "segmentDataList".
        final Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("segmentDataList", reminderAttributes);
        return new Batch(
                emailSubject,
                makeEmailNote(attributes, isHtml),
                notifications, null, getThreadId(notes));
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE;
    }

    /**
     * Per-review view model read by the reminder template through its getters. Every field is
     * fixed at construction from the review and the recipient's participant record.
     */
    public static class ReviewReminderSegment {
        private final Review review;
        private final int percentCompleted;
        private final String prettyDueDateString;

        private final String message;

        private final User actioner;
        private final boolean isReviewer;
        private final boolean hasCompleted;

        /**
         * SimpleDateFormat keeps mutable state and this one instance is shared by all segments.
         * Every use therefore locks on it and sets the time zone inside the same lock. The "h:mma"
         * pattern yields text like "10:30AM", which is lowercased later.
         */
        private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mma");

        // Template accessors.
        public Review getReview() {
            return review;
        }

        public String getMessage() {
            return message;
        }

        public boolean isHasCompleted() {
            return hasCompleted;
        }

        public int getPercentCompleted() {
            return percentCompleted;
        }

        public String getDueDateString() {
            return prettyDueDateString;
        }

        public User getActioner() {
            return actioner;
        }

        public boolean isRecipientReviewer() {
            return isReviewer;
        }

        public static ReviewReminderSegment create(final Review review, final User actioner, final User recipient,
                                                   final String message, final TimeZone tz, final Date now) {
            // The constructor reads reviewer and completion fields from this record without a null
            // check, so the recipient must be a participant of the review.
            final ReviewParticipant participantRecipient = review.getParticipant(recipient);
            return new ReviewReminderSegment(review, actioner, participantRecipient, message, tz, now);
        }

        private ReviewReminderSegment(final Review review, final User actioner,
                                      final ReviewParticipant participantRecipient,
                                      final String message, final TimeZone tz, final Date now) {
            this.review = review;
            this.message = message;
            prettyDueDateString = getPrettyTimePeriod(review, tz, now);
            isReviewer = participantRecipient.isReviewer();
            hasCompleted = participantRecipient.isAllComplete();
            percentCompleted = participantRecipient.getPercentageComplete();
            this.actioner = actioner;
        }

        /**
         * Returns a pretty string looking like "10:30am tomorrow" or null if no due date is set.
         */
        private String getPrettyTimePeriod(final Review review, final TimeZone tz, final Date now) {
            // A review with no due date gives a null due-date string to the template.
            if (review.getDueDate() == null) {
                return null;
            }

            String time;
            synchronized (timeFormatter) {
                timeFormatter.setTimeZone(tz);
                time = timeFormatter.format(review.getDueDate());
            }
            // fuzzyDayName compares the due millis with now in zone tz, using the default locale.
            // Its result is joined with the lowercased time, e.g. "10:30AM" and "tomorrow" give
            // "10:30am tomorrow".
            String dayName = DateHelper.fuzzyDayName(review.getDueDateTime(), now.getTime(), tz, Locale.getDefault());
            return String.format("%s %s", time.toLowerCase(), dayName);
        }
    }
}
