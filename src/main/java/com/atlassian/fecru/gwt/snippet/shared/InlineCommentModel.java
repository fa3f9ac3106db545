package com.atlassian.fecru.gwt.snippet.shared;

import com.atlassian.fecru.gwt.comments.shared.CommentModel;
import com.atlassian.fecru.gwt.comments.shared.UserModel;

import java.util.Date;

/**
 * A comment on lines of the file of a snippet: the file (review item) and the line numbers.
 */
public class InlineCommentModel extends CommentModel {
    private int frxId;
    private int[] lines;

    /**
     * For GWT serialization.
     */
    public InlineCommentModel() {
    }

    public InlineCommentModel(int id, String text, String html, UserModel author, Date createDate, boolean editable,
                              boolean replyable, boolean defect, boolean draft, int frxId, int[] lines) {
        super(id, text, html, author, createDate, editable, replyable, defect, draft);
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
