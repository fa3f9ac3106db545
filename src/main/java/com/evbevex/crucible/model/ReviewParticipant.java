/*
 * Holds one user's part in a review: their roles, their read state for each file (frx) and their
 * progress and time figures. Roles are kept so that reviewer excludes author and moderator, both
 * in the setters and in addToExistingRoles, which merges new roles into existing ones before a
 * participant is persisted. Per-file read state lives in the fileReadStatus set;
 * getPercentageComplete weighs it by lines changed and caches the result. setCompletionStatus sets
 * the completion flag and, when it becomes or stays true, marks the review's files and comments
 * read through the unread managers.
 */
package com.evbevex.crucible.model;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.discussion.CommentOperator;
import com.evbevex.crucible.model.discussion.DiscussionClauses;
import com.evbevex.crucible.model.managers.DefaultCommentManager;
import com.evbevex.crucible.model.managers.UnreadFileManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.fisheye.config.SpringContext;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReviewParticipant {

    public ReviewParticipant() {
    }

    /**
     * Looked up lazily from the Spring context on first use, so participants created by the
     * constructor need no wiring.
     */
    private UnreadFileManager unreadFileManager;

    private UnreadFileManager getUnreadFileManager() {
        if (unreadFileManager == null) {
            unreadFileManager = SpringContext.getComponentByClass(UnreadFileManager.class);
        }
        return unreadFileManager;
    }


    /**
     * Immutable result of addToExistingRoles; author and moderator may both be true, but reviewer
     * is true only when both are false.
     */
    public static class ParticipantsRoles {
        public final User user;
        public final boolean reviewer;
        public final boolean author;
        public final boolean moderator;

        public ParticipantsRoles(User user, boolean reviewer, boolean author, boolean moderator) {
            this.user = user;
            this.reviewer = reviewer;
            this.author = author;
            this.moderator = moderator;
        }
    }

    /**
     * Determine what should go into the db for an unpersisted ReviewParticipant.
     * If existing roles are non-null, they are combined with the new roles.
     *
     * Given a list of roles, the roles that should be actually set are:
     * moderator - set as moderator.
     * author - set as author.
     * reviewer - set as reviewer if neither moderator or author are set to be true.
     */
    public static ParticipantsRoles addToExistingRoles(ParticipantsRoles existing, User user, boolean reviewer,
                                                       boolean author, boolean moderator) {


        // Roles are combined with OR, so a role set earlier is kept; for example existing reviewer
        // plus new author gives author true, and the rule below then clears reviewer.
        if (existing != null) {
            // existing roles are never removed
            author = author | existing.author;
            moderator = moderator | existing.moderator;
            reviewer = reviewer | existing.reviewer;
        }

        // always override reviewer if author or moderator is set
        reviewer = reviewer & !(author || moderator);
        return new ParticipantsRoles(user, reviewer, author, moderator);
    }

    private Integer id;
    private Review review;
    private User user = null;
    private boolean author = false;
    private boolean moderator = false;
    private boolean reviewer = false;
    private boolean allComplete = false;
    /**
     * Stored as epoch milliseconds; the Date accessors convert, while the ...Time accessors expose
     * the raw Long.
     */
    private Long lastRead = null;
    private Long completionStatusChangeDate = null;
    /**
     * Unit not stated in code; only timeSubmitted is documented as milliseconds.
     */
    private Long timeSpent;// the total time spent on the review.
    private Long timeSubmitted; // the time submitted for the review, in milliseconds.
    /**
     * Cache filled by getPercentageComplete; any value from 0 to 100 is returned as is without
     * recalculation.
     */
    private Integer percentComplete;
    /**
     * One FileReadStatus per frx is expected, since getReadStatus returns the first match it
     * finds.
     */
    private Set<FileReadStatus> fileReadStatus = new HashSet<FileReadStatus>();
    private Integer reviewId;

    public Set<FileReadStatus> getFileReadStatus() {
        return fileReadStatus;
    }

    public void setFileReadStatus(Set<FileReadStatus> fileReadStatus) {
        this.fileReadStatus = fileReadStatus;
    }

    public FileReadStatus getReadStatus(FileRevisionExtraInfo frx) {
        // Linear scan comparing each status's frx with equals; returns null when the participant
        // has no record for this frx.
        for (FileReadStatus readStatus : getFileReadStatus()) {
            if (readStatus.getFrx().equals(frx)) {
                return readStatus;
            }
        }
        return null;
    }

    public boolean isRead(FileRevisionExtraInfo frx) {
        FileReadStatus status = getReadStatus(frx);
        // True only when a record exists and its read flag is Boolean.TRUE; a null flag counts as
        // not read.
        return status != null && status.getRead() != null && status.getRead();
    }

    public FileReadStatus.Status getReadStatusValue(FileRevisionExtraInfo frx) {
        FileReadStatus frs = getReadStatus(frx);
         // No record or a null flag gives UNREAD, true gives READ, and an explicit false gives
         // LEAVE_UNREAD.
         return (frs == null || frs.getRead() == null) ? FileReadStatus.Status.UNREAD :
                    (frs.getRead() ? FileReadStatus.Status.READ : FileReadStatus.Status.LEAVE_UNREAD);
    }

    public boolean isUnread(FileRevisionExtraInfo frx) {
        // Unlike getReadStatusValue, a record with a null or false flag makes this false, since it
        // only checks that no record exists.
        return (frx != null && getReadStatus(frx) == null);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
        // A null review leaves reviewId at its previous value.
        if ( review != null ) {
            this.reviewId = review.getId();
        }
    }

    public Integer getReviewId() {
        return reviewId;
    }

    protected void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public boolean isAuthor() {
        return author;
    }

    public void setAuthor(boolean author) {
        this.author = author;
        // Setting author clears reviewer, but clearing author does not restore it.
        if (author) reviewer = false;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
        if (moderator) reviewer = false;
    }

    public boolean isReviewer() {
        return reviewer;
    }

    public void setReviewer(boolean reviewer) {
        this.reviewer = reviewer;
        // Only a true value clears author and moderator; setting false leaves them as they were.
        if (reviewer) {
            moderator = false;
            author = false;
        }
    }

    public boolean isAllComplete() {
        return allComplete;
    }

    private void setAllComplete(boolean allComplete) {
        this.allComplete = allComplete;
    }

    public Date getLastRead() {
        return lastRead == null ? null : new Date(lastRead);
    }

    public void setLastRead(Date lastRead) {
        // lastRead must not be null here, as getTime is called on it directly.
        this.lastRead = lastRead.getTime();
    }

    public Long getLastReadTime() {
        return lastRead;
    }

    public void setLastReadTime(Long lastRead) {
        this.lastRead = lastRead;
    }

    public Set<FileRevisionExtraInfo> getCompletedFrxs() {

        Set<FileRevisionExtraInfo> completedFrxs = new HashSet<FileRevisionExtraInfo>();

        for (FileReadStatus status : fileReadStatus) {
            // A null read flag is treated as not complete.
            if (status.getRead() != null && status.getRead()) {
                completedFrxs.add(status.getFrx());
            }
        }
        return completedFrxs;
    }

    /**
     * Calculate the percentage a reviewer is complete, weighted by the lines changed in each file revision.
     * If allComplete = true, then the percentage is set to 100.
     *
     * @return the percentage for this reviewer, rounded down to nearest percentage
     */
    public Integer getPercentageComplete() {
        // The cache check comes first, so once a value is stored later changes to read status or
        // allComplete are not reflected until percentComplete is cleared.
        if ( percentComplete != null && percentComplete >= 0 && percentComplete <= 100 ) {
            return percentComplete;
        }
        if ( allComplete ) {
            percentComplete = 100;
            return percentComplete;
        }
        // for each completed frx, add up the total number of completed lines
        Set<FileRevisionExtraInfo> completedFrxs = getCompletedFrxs();
        // Returns 0 without caching it, so the next call recomputes.
        if ( completedFrxs.isEmpty() ) {
            return 0;
        }
        Set<FileRevisionExtraInfo> allFrxs = getReview().getFrxs();
        if ( allFrxs.isEmpty() ) {
            percentComplete = 0;
            return percentComplete;
        }
        long reviewedLOC = 0;
        long totalLOC = 0;
        for (FileRevisionExtraInfo frx : allFrxs) {
            boolean isComplete = completedFrxs.contains(frx);
            List<FRXRevision> revisions = frx.getFrxRevisions();
            for (FRXRevision revision : revisions) {
                int linesChanged = revision.getLinesChanged();
                // A revision with no add time gets Long.MIN_VALUE, which can never be greater than
                // completionStatusChangeDate, so it is counted only through isComplete.
                long timeAdded = Long.MIN_VALUE;
                if (revision.getDateTimeAdded() != null) {
                    timeAdded = revision.getDateTimeAdded().longValue();
                }
                // A revision of an uncompleted file also counts as reviewed when it was added
                // after the participant's completion status last changed.
                if (isComplete || (completionStatusChangeDate != null && completionStatusChangeDate < timeAdded)) {
                    reviewedLOC += linesChanged;
                }
                totalLOC += linesChanged;
            }
        }
        int percentDone = 0;
        if ( totalLOC > 0 ) {
            // Computed in float then truncated: 30 reviewed lines of 100 gives 30, and 2 of 3
            // gives 66.
            percentDone = (int) (((float)reviewedLOC) / totalLOC * 100);
        }
        percentComplete = percentDone;
        return percentComplete;
    }

    /**
     * @return a string representation of this object with the id prefixed.
     */
    public String toString() {
        return getId() + ": " +
                ( getUser() == null ? "null" : getUser().getUsername() ) +
                (reviewer ? " reviewer" : "") +
                (author ? " author" : "") +
                (moderator ? " moderator" : "");
    }

    /**
     * An unsaved participant (null id) equals only itself; two different objects with the same
     * non-null id are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null) {
            return false;
        }

        if (o == null || !(o instanceof ReviewParticipant)) return false;

        Integer oid = ((ReviewParticipant) o).getId();
        return oid != null && id.equals(oid);
    }

    /**
     * Uses the hash code of the id.
     *
     * @return hash code of the id.
     * @throws IllegalStateException if id is null.
     */
    public int hashCode() {
        // Because of this, participants must have an id before they go into hash-based sets or
        // maps.
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");

        }
        return id.hashCode();
    }

    public Date getCompletionStatusChangeDate() {
        return completionStatusChangeDate == null ? null : new Date(completionStatusChangeDate);
    }

    public void setCompletionStatusChangeDate(Date completionStatusChangeDate) {
        this.completionStatusChangeDate = completionStatusChangeDate == null ? null : completionStatusChangeDate.getTime();
    }

    public Long getCompletionStatusChangeDateTime() {
        return completionStatusChangeDate;
    }

    public void setCompletionStatusChangeDateTime(Long completionStatusChangeDate) {
        this.completionStatusChangeDate = completionStatusChangeDate;
    }

    /**
     * Sets the status of the allComplete field.
     *
     * If status is set to true, it also marks files and comments as read.
     */
    public void setCompletionStatus(boolean status) {
        // only update the participant if the status actually changes
        if (allComplete != status) {
            // The change date moves only when the flag actually flips, so repeated calls with the
            // same value keep the old date.
            setAllComplete(status);
            setCompletionStatusChangeDate(new Date());
        }
        // Runs on every true call, even if already complete, so files and comments added since are
        // also marked read.
        if (status) {
            getReview().cleanupAllComments(user);
            for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
                // Only files not yet read are passed to markAsRead; files with a false or null
                // flag are included.
                if (!isRead(frx)) {
                    getUnreadFileManager().markAsRead(this, frx);
                }
            }

            // mark comments by other users that are visible to all as read
            DefaultCommentManager.getInstance().comments(review).where(
                    DiscussionClauses.and(
                            DiscussionClauses.not(DiscussionClauses.author(getUser())),
                            DiscussionClauses.visibleToAll()
                    )
            ).visit(new CommentOperator() {
                // One UnreadManager is shared by all visits of this operator.
                private final UnreadManager unreadManager = new UnreadManager();

                public void operate(Comment comment) {
                    unreadManager.markAsRead(ReviewParticipant.this.getUser(), comment);
                }
            });

            // mark review comments as read
            (new UnreadManager()).markReviewCommentsAsRead(user, getReview());
        }
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Long getTimeSubmitted() {
        return timeSubmitted;
    }

    public Double getTimeSubmittedInMinutes() {
        // The Long is divided as a whole number, so the remainder is dropped before floor: 150000
        // ms gives 2.0, and null gives 0.0.
        return Math.floor(zeroIfNull(getTimeSubmitted()) / 60000);
    }

    private Long zeroIfNull(Long timeSubmitted) {
        return timeSubmitted == null ? 0L : timeSubmitted;
    }

    public void setTimeSubmitted(Long timeSubmitted) {
        this.timeSubmitted = timeSubmitted;
    }
}
