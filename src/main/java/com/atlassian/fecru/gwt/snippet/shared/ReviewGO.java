/*
 * A GWT-serializable bean holding the review data the snippet page shows. Every field has a plain
 * getter and setter, and nothing is checked or derived. The object fields are null until they are
 * set, while id defaults to 0 and commentable to false. reviewComments holds the review-level
 * CommentGO comments keyed by integer, and frx points to the single FRXGO file record that carries
 * the inline comments. Both are kept by reference, so changes made through the returned objects
 * reach this review.
 */
package com.atlassian.fecru.gwt.snippet.shared;

import com.atlassian.fecru.gwt.comments.shared.CommentGO;
import com.atlassian.fecru.gwt.comments.shared.UserModel;
import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Map;

/**
 * A snippet review as its page shows it: ids, name, description, author, creation time, the
 * general comments by id, whether the user may comment, and its file.
 */
public class ReviewGO implements IsSerializable {
    private int id;
    private String permaid;
    private String name;
    private String description;
    private UserModel author;
    /**
     * Boxed, so the creation time can be null when it is absent.
     */
    private Long createDate;
    private Map<Integer, CommentGO> reviewComments;
    /**
     * Defaults to false, so a review whose flag is never set reads as not commentable.
     */
    private boolean commentable;
    private FRXGO frx;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPermaid() {
        return permaid;
    }

    public void setPermaid(String permaid) {
        this.permaid = permaid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserModel getAuthor() {
        return author;
    }

    public void setAuthor(UserModel author) {
        this.author = author;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public Map<Integer, CommentGO> getReviewComments() {
        return reviewComments;
    }

    public void setReviewComments(Map<Integer, CommentGO> reviewComments) {
        this.reviewComments = reviewComments;
    }

    public boolean isCommentable() {
        return commentable;
    }

    public void setCommentable(boolean commentable) {
        this.commentable = commentable;
    }

    public FRXGO getFrx() {
        return frx;
    }

    public void setFrx(FRXGO frx) {
        this.frx = frx;
    }
}
