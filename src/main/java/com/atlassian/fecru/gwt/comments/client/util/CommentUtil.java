package com.atlassian.fecru.gwt.comments.client.util;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;

/**
 * Page helpers of the comment widgets.
 */
public class CommentUtil {
    private CommentUtil() {
    }

    /**
     * @return the id of the page element that shows the comment
     */
    public static String elementIdFor(int commentId) {
        return "comment-" + commentId;
    }

    /**
     * Scrolls the page to the comment, if it is shown.
     */
    public static void scrollToCommentId(int commentId) {
        Element element = Document.get().getElementById(elementIdFor(commentId));
        if (element != null) {
            element.scrollIntoView();
        }
    }
}
