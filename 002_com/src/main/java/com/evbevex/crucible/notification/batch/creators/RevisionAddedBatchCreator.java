/*
 * Builds one email announcing file revisions added to a review. getEmailSegment drops events whose
 * revision is no longer in its file's revision list, and groups the rest by file perma id in
 * newRevisions while counting distinct events. It sorts all files of the first note's review so
 * that files with new revisions come first, then by path. The template gets the ordered files, the
 * map, the count and the review. The subject states the count and names either the single review
 * or the reviews' shared project.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.RevisionAddedNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class RevisionAddedBatchCreator extends AbstractBatchCreator {
    public static final String TEMPLATE = "batch-revision-added-note.ftl";

    @Override
    public Batch getEmailSegment(final List<Notification> notes, final TimeZone tz, final boolean isHtml) throws IOException, TemplateException {
        // need to filter out events in this set
        Set<Notification> notifications = new HashSet<Notification>();
        Set<Review> reviews = new HashSet<Review>();
        Set<Project> projects = new HashSet<Project>();
        Set<User> actioners = new HashSet<User>();
        Map<String, Set<RevisionAddedNotificationEvent>> newRevisions = new HashMap<String, Set<RevisionAddedNotificationEvent>>();

        int revisionsAddedCount = 0;
        for (Notification notification : notes) {
            if (notification.getEvent() instanceof RevisionAddedNotificationEvent) {
                final RevisionAddedNotificationEvent event = (RevisionAddedNotificationEvent) notification.getEvent();
                // A missing file record, or a revision since removed from it, skips the event.
                // Such notes are also left out of the Batch's notifications.
                if (event.getFrx() == null || !event.getFrx().getFrxRevisions().contains(event.getFRXRevision())) {
                    // revision not part the review anymore, skip it.
                    continue;
                }
                notifications.add(notification);
                reviews.add(event.getReview());
                projects.add(event.getReview().getProject());
                actioners.add(event.getActioner());

                // newRevisions maps a file perma id to the set of its new-revision events. The
                // sort below also uses it to tell whether a file has anything new.
                Set<RevisionAddedNotificationEvent> newFileRevs = newRevisions.get(event.getFrx().getPermaId());
                if (newFileRevs == null) {
                    newFileRevs = new HashSet<RevisionAddedNotificationEvent>();
                    newRevisions.put(event.getFrx().getPermaId(), newFileRevs);
                }

                // Set.add returns false for an event already present, so duplicates count once.
                // The count always equals the sum of all set sizes.
                if (newFileRevs.add(event)) {
                    revisionsAddedCount++;
                }
            }

        }

        if (notifications.isEmpty()) {
            return null; // no work to be done
        }

        List<FileRevisionExtraInfo> orderedFrxs = new ArrayList<FileRevisionExtraInfo>();
        // The file list comes from the first note's review even if that note was skipped above.
        // accepts admits only events of the same review, so for batches built through it that is
        // the shared review.
        orderedFrxs.addAll(notes.get(0).getEvent().getReview().getFrxs());
        Collections.sort(orderedFrxs, new Comparator<FileRevisionExtraInfo>() {
            @Override
            public int compare(final FileRevisionExtraInfo frx, final FileRevisionExtraInfo frx1) {
                // Each file scores 1 if it has new revisions, else 0. diff is the second score
                // minus the first, so a new-revision file against a plain one gives -1 and sorts
                // first. Files with equal scores are ordered by path.
                final int notes = newRevisions.get(frx.getPermaId()) == null ? 0 : 1;
                final int notes1 = newRevisions.get(frx1.getPermaId()) == null ? 0 : 1;
                int diff = notes1 - notes; // files with new revisions come first
                if (diff != 0) return diff;
                return frx.getFePath().compareTo(frx1.getFePath());
            }
        });

        Map<String, Object> attributes = FreemarkerUtil.init();
        attributes.put("orderedFrxs", orderedFrxs);
        attributes.put("newRevisions", newRevisions);
        attributes.put("revisionsAddedCount", revisionsAddedCount);

        // need at least one review to extract from
        Review review = notes.get(0).getEvent().getReview();
        attributes.put("review", review);

        String segment = makeEmailNote(attributes, isHtml);

        // Set only when every kept event came from one user; otherwise the Batch gets null.
        User commonActioner = null;
        if (actioners.size() == 1) {
            commonActioner = actioners.iterator().next();
        }

        //only one common review
        Review commonReview = null;
        if (reviews.size() == 1) {
            commonReview = reviews.iterator().next();
        }

        //only one common project
        Project commonProject = null;
        if (commonReview != null) {
            commonProject = commonReview.getProject();
        } else {
            if (projects.size() == 1) {
                commonProject = projects.iterator().next();
            }
        }

        final String subject = createSubject(commonReview, commonProject, revisionsAddedCount);

        return new Batch(subject, segment, notifications, commonActioner, getThreadId(notifications));

    }

    /**
     * ExpressionUtil.pluralise picks the singular or plural wording by the count. One revision on
     * one review gives "[Crucible] 1 file revision added: " plus the review part. Three revisions
     * across reviews in P give "[Crucible] 3 file revisions added to reviews in P".
     */
    protected String createSubject(final Review commonReview, final Project commonProject, final int revisionsAddedCount) {
        StringBuilder builder = new StringBuilder("[Crucible] ");

        builder.append(revisionsAddedCount).append(ExpressionUtil.pluralise(" file revision", " file revisions", revisionsAddedCount)).append(" added");

        if (commonReview != null) {
            builder.append(": ")
                    .append(getReviewSubjectPart(commonReview));

        } else {
            builder.append(" to reviews");
            if (commonProject != null) {
                builder.append(" in ")
                        .append(commonProject.getName());
            }

        }

        return builder.toString();
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE;
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        if (newNote instanceof RevisionAddedNotificationEvent) {
            // A null existing event starts a batch. Later events must belong to an equal review.
            if (existing == null || existing.getReview().equals(newNote.getReview())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getThreadId(Collection<Notification> notifications) {
        // A null or empty collection yields a null thread id instead of failing.
        if (notifications != null && !notifications.isEmpty()) {
            final NotificationEvent event = notifications.iterator().next().getEvent();
            return makeMailThreadId(event.getReview().getPermaId(), event.getCreateDate());
        }
        return null;
    }
}
