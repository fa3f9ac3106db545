package com.evbevex.crucible.model.managers;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;

/**
 * A snippet is a review of one uploaded text: this adds that text to it, names it and finds it.
 */
public class SnippetManager {
    private static final String DESCRIPTION = "snippet";

    /**
     * Uploads the text as the snippet's file, as its creator.
     *
     * @param syntax the syntax to show the text in (e.g. "java"), or null for the file's own
     */
    public Review addFileToSnippet(Review review, String filename, String content, String contentType,
                                   ContentManager contentManager, String syntax) throws IOException {
        User author = review.getCreator();
        UploadItem upload = UploadManager.createUploadItem(author, filename, content, contentType, DESCRIPTION);
        FileRevisionInfo fri = UploadManager.getToFRI(upload, null, author.getUsername(), filename, DESCRIPTION, contentType, null);
        CrucibleRevision revision = contentManager.makeCrucibleRevision("UPLOAD:" + review.getId(), fri);
        revision.setUploadItem(upload);
        if (syntax != null) {
            revision.setSnippetSyntax(syntax);
        }
        review.addRevision(revision);
        return review;
    }

    /**
     * @return the snippet's file revision, or null if it has none yet
     */
    public CrucibleRevision getSnippetRevision(Review snippet) {
        for (FileRevisionExtraInfo frx : snippet.getFrxs()) {
            return frx.getFileRevision();
        }
        return null;
    }

    /**
     * @return the title if given; else the first line of the text; else "&lt;syntax&gt; snippet"
     */
    public String constructSnippetName(String title, String extension, String type, String text) {
        if (!StringUtil.nullOrEmpty(title)) {
            return title.trim();
        }
        if (!StringUtil.nullOrEmpty(text)) {
            String firstLine = ReviewUtil.extractReviewTitle(text.trim());
            if (!StringUtil.nullOrEmpty(firstLine)) {
                return firstLine;
            }
        }
        String kind = type != null ? type : (extension != null ? extension : "Text");
        return kind + " snippet";
    }
}
