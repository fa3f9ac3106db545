/*
 * Holds one file's place in a review: an ordered list of FRXRevision entries (the last is the 'to'
 * side, the first is the 'from' side when there are two or more), the file-level and inline
 * comments on it, and integer status flags. All revision accessors read the list through
 * getFrxRevisions, which repairs it once on first use with HibernateUtil.repairList and
 * indexSetter. Comment clean-up first gathers the comments to drop into a separate set, then
 * detaches each one, deletes it through its manager, deletes its replies and announces the
 * deletion. Equality and hash code depend only on the id, so hashCode throws until an id has been
 * assigned.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileRevisionExtraInfo {

    /**
     * getPermaId appends the id to this prefix and getIdFromPermaId strips it again, so id 42
     * becomes "CFR-42" and back.
     */
    public static final String PERMAID_PREFIX = "CFR-";

    public static final int SCOPE_REVIEW_ALL = 0;
    public static final int SCOPE_REVIEW_CHANGES = 1;

    /**
     * Allowed values for 'reviewed'; REVIEWED_NOT is the starting value of new instances.
     */
    public static final int REVIEWED_NOT = -1;
    public static final int REVIEWED_ALL = 0;
    public static final int REVIEWED_CHANGES = 1;

    /**
     * Allowed values for 'furtherAction', which starts at FURTHER_ACTION_NO.
     */
    public static final int FURTHER_ACTION_NO = 0;
    public static final int FURTHER_ACTION_YES = 1;
    public static final int FURTHER_ACTION_COMPLETED = 2;

    private Integer id;

    private Review review;
    private Long whenAdded;

    private Integer reviewed = REVIEWED_NOT;

    private Integer furtherAction = FURTHER_ACTION_NO;

    private Integer reviewScope = SCOPE_REVIEW_ALL;

    private Set<FRXComment> frxComments = new HashSet<FRXComment>();
    private Set<InlineComment> inlineComments = new HashSet<InlineComment>();
    private Integer frx_order;

    private Boolean showAsDiff = true;

    // kept in step with the 'review' relation
    private Integer reviewId;

    public Integer getReviewId() {
        return reviewId;
    }

    /**
     * Called by the constructor and setReview so the id matches the review object.
     */
    protected void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    private List<FRXRevision> frxRevisions = new ArrayList<FRXRevision>();

    // keeps the 'order' column of each FRXRevision in step with its list position
    private static final HibernateUtil.ListAccessor<FRXRevision> indexSetter = new HibernateUtil.ListAccessor<FRXRevision>() {
        @Override
        public void resetIndexOf(FRXRevision frxRevision, int i) {
            frxRevision.setOrder(i);
        }

        public int getIndexOf(FRXRevision frxRevision) {
            return frxRevision.getOrder();
        }

        public Comparator<? super FRXRevision> getComparator(FRXRevision frxRevision) {
            return null;
        }
    };

    /**
     * Stays false until the first getFrxRevisions call. After that the repair is not repeated for
     * this instance, and setFrxRevisions does not reset it.
     */
    private boolean frxRevisionsIsClean = false;

    public FileRevisionExtraInfo() {
    }

    /**
     * Both arguments must be non-null: the review's id is copied at once and the date is stored as
     * epoch milliseconds.
     */
    public FileRevisionExtraInfo(Review review, Date whenAdded) {
        this.review = review;
        reviewId = review.getId();
        this.whenAdded = whenAdded.getTime();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPermaId() {
        return PERMAID_PREFIX + id;
    }

    /**
     * Returns null for a null string, a missing prefix, or a suffix that is not an integer. For
     * example, "CFR-42" gives 42, while "CFR-" and "CFR-x" give null.
     */
    public static Integer getIdFromPermaId(String permaId) {
        if (permaId == null || !permaId.startsWith(PERMAID_PREFIX)) {
            return null;
        }
        Integer commentId = null;
        try {
            commentId = new Integer(permaId.substring(PERMAID_PREFIX.length()));
        } catch (NumberFormatException ex) {
            // permaids with a non-numeric suffix are not supported
        }
        return commentId;
    }

    public Integer getFrx_order() {
        return frx_order;
    }

    public void setFrx_order(Integer frx_order) {
        this.frx_order = frx_order;
    }

    public Review getReview() {
        return review;
    }

    /**
     * Passing null clears the review but leaves the previous reviewId in place.
     */
    public void setReview(Review review) {
        this.review = review;

        // if you set the review, also set the reviewId
        if (review != null) {
            setReviewId(review.getId());
        }
    }

    /**
     * @return the 'to' revision involved with this file review.
     */
    public CrucibleRevision getFileRevision() {
        FRXRevision frxRev = getFileFRXRevision();
        return frxRev == null ? null : frxRev.getRevision();
    }

    /**
     * The last list entry is the 'to' revision; an empty list gives null.
     */
    public FRXRevision getFileFRXRevision() {
        List<FRXRevision> frxRevs = getFrxRevisions();
        if (frxRevs.size() == 0) {
            return null;
        } else {
            return frxRevs.get(frxRevs.size() - 1);
        }
    }

    public Set<FRXComment> getFrxComments() {
        return frxComments;
    }


    /**
     * Runs the same visible-to-all query as getComments but only checks whether it is empty.
     */
    public boolean isAnyPostedComments() {
        return !DefaultCommentManager.getInstance().comments(this)
                .where(DiscussionClauses.visibleToAll())
                .isEmpty();
    }

    public void setFrxComments(Set<FRXComment> frxComment) {
        frxComments = frxComment;
    }

    public void addFrxComment(FRXComment frxComment) {
        frxComments.add(frxComment);
    }

    /**
     * The comment's back-reference is cleared before it leaves the set, so it no longer points at
     * this file.
     */
    public void removeFrxComment(FRXComment frxComment) {
        frxComment.setFrx(null);
        frxComments.remove(frxComment);
    }

    public void removeInlineComment(InlineComment inlineComment) {
        inlineComment.setFrx(null);
        inlineComments.remove(inlineComment);
    }

    /**
     * Builds a new Date from the stored milliseconds each time. A null whenAdded fails here on
     * unboxing.
     */
    public Date getWhenAdded() {
        return new Date(whenAdded);
    }

    public void setWhenAdded(Date whenAdded) {
        this.whenAdded = whenAdded.getTime();
    }

    public Long getWhenAddedTime() {
        return whenAdded;
    }

    public void setWhenAddedTime(Long whenAdded) {
        this.whenAdded = whenAdded;
    }

    /**
     * @return whether this file has been marked as 'reviewed'
     */
    public Integer getReviewed() {
        return reviewed;
    }

    public void setReviewed(Integer reviewed) {
        this.reviewed = reviewed;
    }

    /**
     * @return whether this file is marked for 'further action' that should be taken
     */
    public Integer getFurtherAction() {
        return furtherAction;
    }

    public void setFurtherAction(Integer furtherAction) {
        this.furtherAction = furtherAction;
    }

    /**
     * @return how much of this file should be reviewed - all or just changes
     */
    public Integer getReviewScope() {
        return reviewScope;
    }

    public void setReviewScope(Integer reviewScope) {
        this.reviewScope = reviewScope;
    }

    public Path getFePath() {
        CrucibleRevision fr = getFileRevision();
        return fr == null ? null : fr.getFePath();
    }

    /**
     * @return the 'from' CrucibleRevision revision involved with this file review, if this file has a multiple
     *         revision history
     */
    public CrucibleRevision getFromRevision() {
        FRXRevision frxRev = getFromFRXRevision();
        return frxRev == null ? null : frxRev.getRevision();
    }

    /**
     * The first entry is the 'from' side only when at least two revisions exist. With [a, b, c],
     * 'from' is a and 'to' is c, while b is neither; with a single revision this returns null.
     */
    public FRXRevision getFromFRXRevision() {
        List<FRXRevision> frxRevs = getFrxRevisions();
        return ((frxRevs.size() == 0) || (frxRevs.size() == 1)) ? null : frxRevs.get(0);
    }

    /**
     * Removes the revision from the review.
     */
    public void removeRevision(CrucibleRevision revision) {
        // Delegates to the owning review, so the review must be set.
        getReview().removeRevision(revision);
    }

    /**
     * Adds the revision at the given position.
     */
    public void addRevision(int insertAt, CrucibleRevision revision) {
        // The manager creates the FRXRevision link and inserts it into this file's list at
        // insertAt.
        new FRXRevisionManager().createAndAddFRXRevision(this, insertAt, revision);
    }

    /**
     * File-level comments are cleaned before inline comments. A null user removes deleted or draft
     * comments regardless of author.
     */
    public void cleanUpRevisionComments(User user) {
        cleanUpFrxComments(user);
        cleanUpInlineComments(user);
    }

    /**
     * Every comment first has cleanUpComments applied to its own replies. Matches are collected
     * before removal because removing from frxComments inside this loop would modify the set being
     * iterated.
     */
    private void cleanUpFrxComments(User user) {
        Set<FRXComment> removeThese = new HashSet<FRXComment>();
        for (FRXComment rc : frxComments) {

            rc.getComment().cleanUpComments(user);

            // is this a deleted or draft FrxComment created by user ?
            if ((user == null || rc.getComment().getUser().equals(user)) && (rc.isDeleted() || rc.isDraft())) {
                removeThese.add(rc);
            }
        }
        removeFrxComments(removeThese);
    }

    private void cleanUpInlineComments(User user) {
        Set<InlineComment> removeThese = new HashSet<InlineComment>();
        for (InlineComment rc : inlineComments) {

            rc.getComment().cleanUpComments(user);

            // is this a deleted or draft InlineComment created by user ?
            if ((user == null || rc.getComment().getUser().equals(user)) && (rc.isDeleted() || rc.isDraft())) {
                removeThese.add(rc);
            }

        }
        removeInlineComments(removeThese);
    }

    /**
     * The comment and its review are read before the detach and delete steps, and that review is
     * then passed to the deletion announcement.
     */
    private void removeFrxComments(Set<FRXComment> removeThese) {
        for (FRXComment rc : removeThese) {
            final Comment comment = rc.getComment();
            final Review review = comment.getReview();
            removeFrxComment(rc);
            FRXCommentManager.deleteFrxComment(rc);
            comment.deleteAllComments();
            DefaultCommentManager.getInstance().deleteCommentAndAnnounce(comment, review);
        }
    }

    /**
     * Several details may belong to the same inline comment; collecting them into a set removes
     * each comment only once.
     */
    public void removeInlineCommentDetails(Set<InlineCommentRevisionDetail> removeThese) {
        Set<InlineComment> inlineComments = new HashSet<InlineComment>();
        for (InlineCommentRevisionDetail icd : removeThese) {
            inlineComments.add(icd.getInlineComment());
        }
        removeInlineComments(inlineComments);
    }

    /**
     * Follows the same four steps as removeFrxComments: detach, delete the link, delete replies,
     * then delete and announce the comment.
     */
    private void removeInlineComments(Set<InlineComment> removeThese) {
        for (InlineComment rc : removeThese) {
            final Comment comment = rc.getComment();
            final Review review = comment.getReview();
            removeInlineComment(rc);
            InlineCommentManager.delete(rc);
            comment.deleteAllComments();
            DefaultCommentManager.getInstance().deleteCommentAndAnnounce(comment, review);
        }
    }

    /**
     * Each set is copied first because the removal methods take entries out of the live sets while
     * iterating.
     */
    public void deleteAllComments() {
        removeFrxComments(new HashSet<FRXComment>(getFrxComments()));
        removeInlineComments(new HashSet<InlineComment>(getInlineComments()));
    }

    /**
     * An instance without an id equals only itself, and never an instance with a null id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null) return false;
        if ((o == null) || !(o instanceof FileRevisionExtraInfo)) {
            return false;
        }
        final Integer oid = ((FileRevisionExtraInfo) o).getId();

        return oid != null && id.equals(oid);
    }

    @Override
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id.hashCode();
    }

    public List<CrucibleRevision> getCrucibleRevisions() {
        List<CrucibleRevision> revisions = new ArrayList<CrucibleRevision>();
        for (FRXRevision frxRev : getFrxRevisions()) {
            revisions.add(frxRev.getRevision());
        }
        return revisions;
    }

    public List<FRXRevision> getFrxRevisions() {
        // The repair removes null entries and rewrites each remaining entry's order from its list
        // position through indexSetter.
        if (!frxRevisionsIsClean) {
            // remove any null entries once, on demand, and reset the order of the rest
            HibernateUtil.repairList(frxRevisions, indexSetter);
            frxRevisionsIsClean = true;
        }
        return frxRevisions;
    }

    public void setFrxRevisions(List<FRXRevision> frxRevisions) {
        this.frxRevisions = frxRevisions;
    }

    /**
     * True when the repaired list has no entries.
     */
    public boolean isEmpty() {
        return getFrxRevisions() == null || getFrxRevisions().size() == 0;
    }

    public Set<InlineComment> getInlineComments() {
        return inlineComments;
    }

    public void setInlineComments(Set<InlineComment> inlineComments) {
        this.inlineComments = inlineComments;
    }

    public Boolean getShowAsDiff() {
        return showAsDiff;
    }

    public void setShowAsDiff(Boolean showAsDiff) {
        this.showAsDiff = showAsDiff;
    }

    /**
     * Linear search using the revision's equals; the first match wins and null means the revision
     * is not part of this file.
     */
    public FRXRevision getFRXRevision(CrucibleRevision fr) {
        for (FRXRevision frxRevision : getFrxRevisions()) {
            if (frxRevision.getRevision().equals(fr)) {
                return frxRevision;
            }
        }
        return null;
    }

    /**
     * Get comments on this file that are visible to all
     */
    public List<Comment> getComments() {
        return DefaultCommentManager.getInstance().comments(this)
                .where(DiscussionClauses.visibleToAll())
                .collect();
    }

    /**
     * Returns the largest add time among the revisions, or 0 when there are none. For example,
     * times 100, 250 and 180 give 250.
     */
    public Long getLatestRevisionAddDateTime() {
        Long time = 0l;
        for (FRXRevision rev : getFrxRevisions()) {
            if (rev.getDateTimeAdded().compareTo(time) > 0) {
                time = rev.getDateTimeAdded();
            }
        }
        return time;
    }

    /**
     * Compares the 'to' revision's file type string with the DIRECTORY enum name. A file with no
     * revisions counts as not a directory.
     */
    public boolean isDir() {
        final CrucibleRevision fr = getFileRevision();
        if (fr == null) {
            return false;
        }
        final String type = fr.getFileType();
        return ContentManager.FileType.DIRECTORY.name().equals(type);
    }

}
