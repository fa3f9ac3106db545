/*
 * Builds one email for reviewer completion events. getEmailSegment keeps only completed,
 * all-completed, uncompleted and all-uncompleted events, and records the actioner as complete or
 * uncomplete only when review.isCompletedParticipant agrees with the event type. It renders the
 * template with one review, the two user sets and two flags taken from that review's reviewer
 * lists. The subject prefers an "Everyone has finished" line and otherwise joins "Finished" and
 * "Resumed" parts. accepts groups only events for the same review, and the thread id comes from
 * the first notification's review perma id and creation date.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.AllCompletedNotificationEvent;
import com.evbevex.crucible.notification.AllUncompletedNotificationEvent;
import com.evbevex.crucible.notification.CompletedNotificationEvent;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.ReviewerNotification;
import com.evbevex.crucible.notification.UncompletedNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.util.StringUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ReviewerBatchCreator extends AbstractBatchCreator {

    public static final String TEMPLATE = "batch-reviewer-note.ftl";

    @Override
    public Batch getEmailSegment(final List<Notification> notes, final TimeZone tz, final boolean isHtml) throws IOException, TemplateException {
        // need to filter out events in this set
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Review> reviews = new HashSet<Review>();
        Set<Project> projects = new HashSet<Project>();
        Set<User> actioners = new HashSet<User>();
        Set<User> complete = new HashSet<User>();
        Set<User> uncomplete = new HashSet<User>();
        for (Notification notification : notes) {
            NotificationEvent event = notification.getEvent();
            if (event instanceof ReviewerNotification) {
                Review noteReview = event.getReview();
                User noteActioner = event.getActioner();

                if (event instanceof CompletedNotificationEvent || event instanceof AllCompletedNotificationEvent) {
                    // If the actioner finished and then resumed before sending, the completed
                    // event adds nobody to complete. The note still falls through and is added to
                    // the batch below.
                    if (noteReview.isCompletedParticipant(noteActioner))
                        complete.add(noteActioner);
                } else if (event instanceof UncompletedNotificationEvent || event instanceof AllUncompletedNotificationEvent) {
                    if (!noteReview.isCompletedParticipant(noteActioner))
                        uncomplete.add(noteActioner);
                } else {
                    // other reviewer events are skipped
                    continue;
                }

                // Reached from both branches whether or not the actioner went into a set. A note
                // is therefore kept even when its state no longer matches.
                notifications.add(notification);
                reviews.add(noteReview);
                projects.add(noteReview.getProject());
                actioners.add(noteActioner);
            }

        }

        // With no matching events the result is null rather than a Batch, so callers must handle
        // null.
        if (notifications.isEmpty()) {
            return null; // no work to be done
        }

        Map<String, Object> attributes = FreemarkerUtil.init();

        // need at least one review to extract from
        Review review = reviews.iterator().next();
        attributes.put("review", review);
        attributes.put("complete", complete);
        attributes.put("uncomplete", uncomplete);

        // With zero reviewers, getActiveReviewers is empty and allComplete is true. allUncomplete
        // is guarded by the size check, so it stays false in that case.
        final boolean allComplete = review.getActiveReviewers().isEmpty();
        attributes.put("allComplete", allComplete);
        final boolean allUncomplete = (review.getReviewers().size() != 0) && review.getCompletedReviewers().isEmpty();
        attributes.put("allUncomplete", allUncomplete);

        String segment = makeEmailNote(attributes, isHtml);

        //only actioner if we saw the same individual throughout
        User commonUser = null;
        // The batch is given an actioner only when every kept note came from the same user;
        // otherwise it gets null.
        if (actioners.size() == 1) {
            commonUser = actioners.iterator().next();
        }

        //only one common review
        Review commonReview = null;
        if (reviews.size() == 1) {
            commonReview = reviews.iterator().next();
        }

        //only one common project
        Project commonProject = null;
        // With a single review, its project is used. Otherwise a project is set only when all
        // reviews share one.
        if (commonReview != null) {
            commonProject = commonReview.getProject();
        } else {
            if (projects.size() == 1) {
                commonProject = projects.iterator().next();
            }
        }


        final String summary = createSubject(commonReview, commonProject, complete, uncomplete, allComplete);

        return new Batch(summary, segment, notifications, commonUser, getThreadId(notifications));
    }

    /**
     * Returns an empty string unless allComplete. With one review the text is "Everyone has
     * finished reviewing: " plus the review part. With several reviews in project P it is
     * "Everyone has finished reviewing some reviews in P".
     */
    protected String createSubjectAllSegment(final Review commonReview, final Project commonProject, final boolean allComplete) {
        StringBuilder builder = new StringBuilder();
        if (allComplete) {
            builder.append("Everyone has finished reviewing");
            if (commonReview != null) {
                builder.append(": ")
                        .append(getReviewSubjectPart(commonReview));

            } else {
                builder.append(" some reviews");
                if (commonProject != null) {
                    builder.append(" in ")
                            .append(commonProject.getName());
                }
            }
        }
        return builder.toString();
    }

    protected String createSubjectCompleteSegment(final Review commonReview, final Project commonProject, final Set<User> users, boolean complete) {
        // An empty user set yields "", which drops that half of the subject.
        if (users.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append(complete ? "Finished" : "Resumed").append(" reviewing");

        if (commonReview != null) {
            builder.append(": ")
                    .append(getReviewSubjectPart(commonReview));

        } else {
            builder.append(" some reviews");
            if (commonProject != null) {
                builder.append(" in ")
                        .append(commonProject.getName());
            }
        }
        return builder.toString();
    }

    protected String createSubject(final Review commonReview, final Project commonProject, final Set<User> complete, final Set<User> uncomplete, final boolean allComplete) {
        StringBuilder builder = new StringBuilder("[Crucible] ");
        String allSegment = createSubjectAllSegment(commonReview, commonProject, allComplete);
        builder.append(allSegment);
        // The per-user parts appear only when the all-complete part is empty. For example,
        // complete={a} and uncomplete={b} on one review X give "[Crucible] Finished reviewing: X;
        // Resumed reviewing: X". If both sets are empty, the subject is just "[Crucible] ".
        if (StringUtil.nullOrEmpty(allSegment)) {
            String completeSegment = createSubjectCompleteSegment(commonReview, commonProject, complete, true);
            String uncompleteSegment = createSubjectCompleteSegment(commonReview, commonProject, uncomplete, false);
            builder.append(completeSegment);
            if (!completeSegment.isEmpty() && !uncompleteSegment.isEmpty()) {
                builder.append("; ");
            }
            builder.append(uncompleteSegment);
        }

        return builder.toString();
    }


    @Override
    protected String getTemplateName() {
        return TEMPLATE;
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        if (newNote instanceof ReviewerNotification) {
            // A null existing event starts a new batch. After that, only events whose review
            // equals the batched one are accepted.
            if (existing == null || existing.getReview().equals(newNote.getReview())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getThreadId(Collection<Notification> notifications) {
        // Reads the first element, so an empty collection throws NoSuchElementException.
        // getEmailSegment calls it only after checking that notifications is non-empty.
        NotificationEvent event = notifications.iterator().next().getEvent();
        return makeMailThreadId(event.getReview().getPermaId(), event.getCreateDate());
    }
}
