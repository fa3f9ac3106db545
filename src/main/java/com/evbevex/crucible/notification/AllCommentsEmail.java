/*
 * Renders an email that lists every comment in a review through a Freemarker template.
 * setupEmailContext fills a model map with the comments, the comment manager, the review and a
 * formatter. getMessage then renders the template with that same map, so setupEmailContext must be
 * called first.
 */
package com.evbevex.crucible.notification;

import com.atlassian.fecru.template.TemplateManager;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.util.EmailAllCommentsFormatter;
import com.evbevex.fisheye.config.SpringContext;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Used to create a formatted email with all comments on the file revisions of a review.
 *
 */
public class AllCommentsEmail {
    private static final String TEMPLATE = "review-allcomments.ftl";

    private static TemplateManager getTemplateManager() {
        return SpringContext.getComponentByClass(TemplateManager.class);
    }

    public static void setupEmailContext(Map<String, Object> attribs, Review review) {
        // The comments are ordered file by file, following the order of review.getFrxs(). Within
        // each file, file-level comments come first, then inline comments sorted by
        // CommentPairComparator.
        Collection<Comment> reviewComments = new ArrayList<Comment>();
        Set<FileRevisionExtraInfo> frxs = review.getFrxs();
        for (FileRevisionExtraInfo frx : frxs) {
            Collection<FRXComment> frxComments = frx.getFrxComments();
            for (FRXComment comment : frxComments) {
                reviewComments.add(comment.getComment());
            }

            // Inline comments are copied before sorting, so the file revision's own collection is
            // not reordered.
            ArrayList<InlineComment> inlineComments = new ArrayList<InlineComment>(frx.getInlineComments());
            Collections.sort(inlineComments, new DefaultCommentManager.CommentPairComparator());

            for (InlineComment inlineComment : inlineComments) {
                reviewComments.add(inlineComment.getComment());
            }
        }

        // These key names must match the names the template reads.
        attribs.put("frxComments", reviewComments);
        attribs.put("commentManager", DefaultCommentManager.getInstance());
        attribs.put("review", review);
        attribs.put("formatter", new EmailAllCommentsFormatter());
    }

    public static String getMessage(Map<String, Object> attribs) throws IOException, TemplateException {
        final Template template = getTemplateManager().getCrucibleTemplate(TEMPLATE, false);
        final StringWriter writer = new StringWriter();
        // Template errors are passed to the caller as TemplateException rather than handled here.
        template.process(attribs, writer);
        writer.flush();

        return writer.toString();
    }

}
