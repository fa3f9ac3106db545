package com.atlassian.fecru.gwt.snippet.client.ui.comment;

import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.UserModel;

import java.util.Date;
import java.util.Map;

/**
 * A comment on lines of the file of a snippet, with its replies.
 */
public class InlineCommentGO extends CommentGO {
    private int frxId;
    private int[] lines;

    /**
     * For GWT serialization.
     */
    public InlineCommentGO() {
    }

    public InlineCommentGO(int parentId, int id, int frxId, String text, String html, int[] lines, UserModel author,
                           Date createDate, Map<Integer, CommentGO> replies, boolean editable, boolean commentable,
                           boolean defect, boolean draft) {
        super(parentId, id, text, html, author, createDate, replies, editable, commentable, defect, draft);
        this.frxId = frxId;
        this.lines = lines;
    }

    public int getFrxId() {
        return frxId;
    }

    public int[] getLines() {
        return lines;
    }

    /**
     * @return the first line the comment is on; the lines must not be empty
     */
    public int getLowestLine() {
        int lowest = lines[0];
        for (int line : lines) {
            lowest = Math.min(lowest, line);
        }
        return lowest;
    }
}
