/*
 * Merges review comment and reply notifications for one review into a single email segment. It
 * collects the new comments, their root threads, the notifications and their actioners, then sorts
 * the root threads by file path and creation time. It renders the batch template and builds a
 * review-based subject, a count summary and the review thread id. accepts lets more events join as
 * long as they belong to the same review as the existing one, so every note in a batch shares the
 * review read from the first.
 */
package com.evbevex.crucible.notification.batch.creators;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.notification.Notification;
import com.evbevex.crucible.notification.NotificationEvent;
import com.evbevex.crucible.notification.ReplyNotificationEvent;
import com.evbevex.crucible.notification.ReviewCommentNotificationEvent;
import com.evbevex.crucible.notification.batch.Batch;
import com.evbevex.crucible.notification.batch.EmailThreadingHelper;
import com.evbevex.crucible.util.EmailAllCommentsFormatter;
import com.evbevex.crucible.util.FreemarkerUtil;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Creates the actual email body content for all comment, and reply notifications.
 */
public class CommentBatchCreator extends AbstractBatchCreator {


    static final String TEMPLATE = "batch-comment-note.ftl";
    static final Comparator<Pair<FileRevisionExtraInfo, Comment>> commentPathComparator = new PathOrderComparator();

    /**
     * notes must be non-empty, because the first notification supplies both the user and the
     * review.
     */
    @Override
    public Batch getEmailSegment(List<Notification> notes, TimeZone tz, boolean isHtml) throws IOException, TemplateException {
       	// user reference is for the current user 
    	User user = notes.get(0).getUser();

        // Sets collapse duplicates, so two replies in the same thread produce a single root
        // comment entry, and one person acting twice counts as one actioner.
        Set<Comment> rawRootComments = new HashSet<Comment>();
        Set<Notification> notifications = new HashSet<Notification>();
        Set<User> actioners = new HashSet<User>();
        Set<Comment> newComments = new HashSet<Comment>();
        
        // Notifications whose event is not a review comment event, or whose comment is null, are
        // skipped and left out of the batch.
        for (Notification notification : notes) {
            if (notification.getEvent() instanceof ReviewCommentNotificationEvent) {
                ReviewCommentNotificationEvent note = (ReviewCommentNotificationEvent) notification.getEvent();
                Comment comment;
                // For a reply the reply itself is the new comment, and its root comment groups it
                // with the rest of its thread.
                if (note instanceof ReplyNotificationEvent)
                    comment = ((ReplyNotificationEvent) note).getReply();
                else
                    comment = note.getComment();
                if (comment != null) {
                    newComments.add(comment);
                    rawRootComments.add(comment.getRootComment());
                    notifications.add(notification);
                    actioners.add(note.getActioner());
                }
            }
        }
        // Returns null when no notification produced a comment, so callers must handle a null
        // batch.
        if (notifications.isEmpty()) {
            return null;
        }

        // Make sure we group lower level comments together
        List<Pair<FileRevisionExtraInfo, Comment>> rootComments = new ArrayList<Pair<FileRevisionExtraInfo, Comment>>();
        // Each root is paired with the file revision it is attached to, or null for a comment on
        // the review as a whole.
        for (Comment rootComment: rawRootComments) {
            rootComments.add(Pair.newInstance(
                        getFRXForRootComment(rootComment), rootComment));
        }
        // Roots without a file path come first, in creation order, and the rest follow by path and
        // then by creation time.
        Collections.sort(rootComments, new PathOrderComparator());

        Map<String, Object> attributes = FreemarkerUtil.init();
        Review review = notes.get(0).getEvent().getReview();
        attributes.put("review", review);
        attributes.put("user", user);
        attributes.put("rootComments", rootComments);
        attributes.put("newComments", newComments);
        attributes.put("formatter", new EmailAllCommentsFormatter("    ",6));
        attributes.put("timezone", tz);

        String segment = emailTemplateRender.renderCrucibleTemplate(attributes, isHtml, TEMPLATE);
        // Set only when exactly one distinct actioner exists; for example, replies from two
        // different users leave it null.
        User commonActioner = null;
        if (actioners.size() == 1)
            commonActioner = actioners.iterator().next();

        return new Batch(EmailThreadingHelper.buildSubjectForReview(review),
                buildSummary(newComments.size()),
                segment,
                notifications,
                commonActioner,
                EmailThreadingHelper.buildThreadIdForReview(review));
    }

    /**
     * Puts the count in front of a singular or plural noun chosen by ExpressionUtil.pluralise and
     * ends with " added", for example "3 comments added".
     */
    protected static String buildSummary(int numberOfNewComments) {
        StringBuilder builder = new StringBuilder();
        builder.append(numberOfNewComments)
               .append(ExpressionUtil.pluralise(" comment", " comments", numberOfNewComments))
               .append(" added");
        return builder.toString();
    }

    @Override
    public boolean accepts(NotificationEvent existing, NotificationEvent newNote) {
        // Events join only if they are review comment events and either start the batch or belong
        // to a review equal to the existing event's review.
        if(newNote instanceof ReviewCommentNotificationEvent && (existing == null || existing.getReview().equals(newNote.getReview())))
            return true;
        return false;
    }

    /**
     * An frx comment takes precedence over an inline comment, and the result is null when the root
     * comment has neither.
     */
    public FileRevisionExtraInfo getFRXForRootComment(Comment rootComment) {
        FileRevisionExtraInfo frx = null;
        if (rootComment.getFrxComment() != null) { 
            frx = rootComment.getFrxComment().getFrx();
        } else if (rootComment.getInlineComment() != null) {
            frx = rootComment.getInlineComment().getFrx();
        }
        return frx;
    }

    /**
     * Orders root comment pairs so that those with no file info or no path sort first. For
     * example, a general comment sorts before one on any file. Two pathless pairs, or two on the
     * same path, are ordered by creation time.
     */
    private static class PathOrderComparator implements Comparator<Pair<FileRevisionExtraInfo, Comment>> {
        private boolean noFePath(Pair<FileRevisionExtraInfo, Comment> p) {
            return p.getFirst() == null ||p.getFirst().getFePath() == null;
        }

        @Override
        public int compare(Pair<FileRevisionExtraInfo, Comment> p1, Pair<FileRevisionExtraInfo, Comment> p2) {
            if (noFePath(p1)) {
                if (noFePath(p2)) {
                    return p1.getSecond().getCreateDateTime().compareTo(p2.getSecond().getCreateDateTime());
                } else
                    return -1;
            } else if (noFePath(p2))
                return 1;
            // Different paths decide the order on their own, and creation time only breaks ties on
            // the same path.
            int pathDiff = p1.getFirst().getFePath().compareTo(p2.getFirst().getFePath());
            if (pathDiff != 0) {
                return pathDiff;
            } else {
                return p1.getSecond().getCreateDateTime().compareTo(p2.getSecond().getCreateDateTime());
            }
        }
    }
}
