/*
 * Links one file of a review to the first comment of a discussion on it, forwards draft, deleted
 * and visibility checks to that comment, and compares instances by id.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;

/**
 * A discussion on a whole file of a review: the link between the file (frx) and the discussion's
 * first comment, whose id it shares.
 */
public class FRXComment {
    private Integer id;
    private FileRevisionExtraInfo frx;
    private Comment comment;

    public FRXComment() {
    }

    public FRXComment(FileRevisionExtraInfo frx, Comment comment) {
        this.frx = frx;
        this.comment = comment;
        // The back link lets Comment.isRevision and getType see the file discussion; setComment
        // does not set it.
        comment.setFrxComment(this);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public void setFrx(FileRevisionExtraInfo frx) {
        this.frx = frx;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    /**
     * These three forwarders need a comment to be set, and the no-argument constructor leaves it
     * null.
     */
    public boolean isDraft() {
        return comment.isDraft();
    }

    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isVisible(User viewer) {
        return comment.isVisible(viewer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null || !(o instanceof FRXComment)) return false;
        return id.equals(((FRXComment) o).getId());
    }

    @Override
    public int hashCode() {
        // Before an id is set the hash is the identity hash, and it changes once the id arrives,
        // so add instances to hash sets only after they have an id.
        return id == null ? System.identityHashCode(this) : id;
    }
}
