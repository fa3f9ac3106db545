package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * A discussion on lines of a file of a review: the link between the file (frx), the discussion's
 * first comment (whose id it shares) and, per revision of the file, the lines commented on.
 */
public class InlineComment {
    private Integer id;
    private FileRevisionExtraInfo frx;
    private Comment comment;
    private Set<InlineCommentRevisionDetail> details = new HashSet<InlineCommentRevisionDetail>();

    public InlineComment() {
    }

    public InlineComment(FileRevisionExtraInfo frx, Comment comment) {
        this.frx = frx;
        this.comment = comment;
        comment.setInlineComment(this);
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

    public Set<InlineCommentRevisionDetail> getDetails() {
        return details;
    }

    public void setDetails(Set<InlineCommentRevisionDetail> details) {
        this.details = details;
    }

    /**
     * @return the detail on the earliest revision of the file, or null when the comment is on one
     * revision only
     */
    public InlineCommentRevisionDetail getFromDetail() {
        if (details.size() < 2) {
            return null;
        }
        InlineCommentRevisionDetail first = null;
        for (InlineCommentRevisionDetail detail : details) {
            if (first == null || detail.getFrxRevision().getOrder() < first.getFrxRevision().getOrder()) {
                first = detail;
            }
        }
        return first;
    }

    /**
     * @return the detail on the latest revision of the file, or null when there is none
     */
    public InlineCommentRevisionDetail getToDetail() {
        InlineCommentRevisionDetail last = null;
        for (InlineCommentRevisionDetail detail : details) {
            if (last == null || detail.getFrxRevision().getOrder() > last.getFrxRevision().getOrder()) {
                last = detail;
            }
        }
        return last;
    }

    /**
     * @return the highest line commented on in any revision, or null without lines
     */
    public Integer getHighestLineNumber() {
        Integer highest = null;
        for (InlineCommentRevisionDetail detail : details) {
            Set<Integer> lines = detail.getIndividualLines();
            if (!lines.isEmpty()) {
                int last = ((SortedSet<Integer>) lines).last();
                if (highest == null || last > highest) {
                    highest = last;
                }
            }
        }
        return highest;
    }

    public boolean isDraft() {
        return comment.isDraft();
    }

    public void setDraft(boolean draft) {
        comment.setDraft(draft);
    }

    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isDefectRaised() {
        return comment.isDefectRaised();
    }

    public void setDefectRaised(boolean defectRaised) {
        comment.setDefectRaised(defectRaised);
    }

    public boolean isVisible(User viewer) {
        return comment.isVisible(viewer);
    }

    public String getMessage() {
        return comment.getMessage();
    }

    public void setMessage(String message) {
        comment.setMessage(message);
    }

    public User getUser() {
        return comment.getUser();
    }

    public Review getReview() {
        return comment.getReview();
    }

    public Date getCreateDate() {
        return comment.getCreateDate();
    }

    public Comment getReplyToComment() {
        return comment.getReplyToComment();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null || !(o instanceof InlineComment)) return false;
        return id.equals(((InlineComment) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id;
    }
}
