/*
 * Records one user's read state for one comment and turns the nullable read flag into a three-way
 * Status.
 */
package com.evbevex.crucible.model;

/**
 * Whether a user has read a comment. No record means unread; read=false means the user chose to
 * leave it unread.
 */
public class CommentReadStatus {
    public enum Status {
        UNREAD,
        READ,
        LEAVE_UNREAD
    }

    private Integer id;
    private Comment comment;
    private com.atlassian.fecru.user.User user;
    private Boolean read;

    public CommentReadStatus() {
    }

    /**
     * read is never null through this constructor; only the no-argument constructor, used with the
     * setters, can leave it null.
     */
    public CommentReadStatus(Comment comment, com.atlassian.fecru.user.User user, boolean read) {
        this.comment = comment;
        this.user = user;
        this.read = read;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public com.atlassian.fecru.user.User getUser() {
        return user;
    }

    public void setUser(com.atlassian.fecru.user.User user) {
        this.user = user;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    /**
     * null maps to UNREAD, true to READ and false to LEAVE_UNREAD, so a record whose flag was
     * never set reads the same as no record.
     */
    public Status getStatus() {
        if (read == null) {
            return Status.UNREAD;
        }
        return read ? Status.READ : Status.LEAVE_UNREAD;
    }
}
