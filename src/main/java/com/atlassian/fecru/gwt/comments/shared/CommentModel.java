package com.atlassian.fecru.gwt.comments.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;

/**
 * A comment as the comment widgets edit and show it: raw and rendered text, author, date,
 * what the user may do with it, and its defect and draft flags.
 */
public class CommentModel implements IsSerializable {
    private int id;
    private String text;
    private String html;
    private UserModel author;
    private Date createDate;
    private boolean editable;
    private boolean replyable;
    private boolean defect;
    private boolean draft;

    /**
     * For GWT serialization.
     */
    public CommentModel() {
    }

    public CommentModel(int id, String text, String html, UserModel author, Date createDate,
                        boolean editable, boolean replyable, boolean defect, boolean draft) {
        this.id = id;
        this.text = text;
        this.html = html;
        this.author = author;
        this.createDate = createDate;
        this.editable = editable;
        this.replyable = replyable;
        this.defect = defect;
        this.draft = draft;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getHtml() {
        return html;
    }

    public UserModel getAuthor() {
        return author;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isReplyable() {
        return replyable;
    }

    public boolean isDefect() {
        return defect;
    }

    public boolean isDraft() {
        return draft;
    }

}
