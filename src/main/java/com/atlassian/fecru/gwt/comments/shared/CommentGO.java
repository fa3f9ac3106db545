/*
 * Serializable tree node of a comment thread sent between server and browser by GWT RPC. Each node
 * holds its own text, rendered html, author, date and flags, and its replies map leads to child
 * nodes of the same type, so a whole thread travels as one object graph. There are no setters, so
 * values are set once by the full constructor and only read afterwards.
 */
package com.atlassian.fecru.gwt.comments.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Date;
import java.util.Map;

/**
 * A comment with its replies (by id), as the comment thread widgets show it; the parent id is
 * -1 for a top-level comment.
 */
public class CommentGO implements IsSerializable {
    /**
     * Fields stay non-final because GWT serialization fills them after the no-argument
     * constructor.
     */
    private int parentId;
    private int id;
    private String text;
    private String html;
    private UserModel author;
    private Date createDate;
    /**
     * Keyed by reply id; the constructor keeps the given map itself, so later changes to that map
     * show through getReplies.
     */
    private Map<Integer, CommentGO> replies;
    private boolean editable;
    private boolean commentable;
    private boolean defect;
    private boolean draft;

    /**
     * For GWT serialization.
     */
    public CommentGO() {
    }

    public CommentGO(int parentId, int id, String text, String html, UserModel author,
                     Date createDate, Map<Integer, CommentGO> replies, boolean editable, boolean commentable,
                     boolean defect, boolean draft) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.html = html;
        this.author = author;
        this.createDate = createDate;
        this.replies = replies;
        this.editable = editable;
        this.commentable = commentable;
        this.defect = defect;
        this.draft = draft;
    }

    public int getParentId() {
        return parentId;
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

    public Map<Integer, CommentGO> getReplies() {
        return replies;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isCommentable() {
        return commentable;
    }

    public boolean isDefect() {
        return defect;
    }

    public boolean isDraft() {
        return draft;
    }

}
