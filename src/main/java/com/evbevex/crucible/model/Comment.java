package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsManager;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.fecru.user.User;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A comment in a review: a general comment, the first comment of a discussion on a file (held by
 * an {@link FRXComment} or {@link InlineComment}), or a reply (see {@link #getReplyToComment()}).
 * Replies are its comment list. Ids are assigned on save; equality rests on them.
 */
public class Comment extends CommonListMixin {
    public static final String PERMAID_PREFIX = "CMT:";

    private Integer id;
    private Review review;
    private Integer reviewId;
    private User user;
    private String message;
    private long createDateTime;
    private long updatedDateTime;
    private boolean draft = false;
    private boolean deleted = false;
    private boolean defectRaised = false;
    private boolean defectApproved = false;
    private String jiraIssueKey;
    private Comment replyToComment;
    private FRXComment frxComment;
    private InlineComment inlineComment;
    private Set<CommentReadStatus> commentReadStatus = new HashSet<CommentReadStatus>();

    public Comment() {
        long now = System.currentTimeMillis();
        createDateTime = now;
        updatedDateTime = now;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
        // as with files and participants, a null review (the comment being deleted) leaves the
        // earlier reviewId, which the listeners still need
        if (review != null) {
            reviewId = review.getId();
        }
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(Long createDateTime) {
        this.createDateTime = createDateTime;
    }

    public Date getCreateDate() {
        return new Date(createDateTime);
    }

    public long getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(long updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public Date getUpdatedDate() {
        return new Date(updatedDateTime);
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDateTime = updatedDate.getTime();
    }

    public boolean getDraft() {
        return draft;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean getDefectRaised() {
        return defectRaised;
    }

    public boolean isDefectRaised() {
        return defectRaised;
    }

    public void setDefectRaised(boolean defectRaised) {
        this.defectRaised = defectRaised;
    }

    public boolean getDefectApproved() {
        return defectApproved;
    }

    public boolean isDefectApproved() {
        return defectApproved;
    }

    public void setDefectApproved(boolean defectApproved) {
        this.defectApproved = defectApproved;
    }

    /**
     * @return true when the comment raises a defect
     */
    public boolean isNegative() {
        return defectRaised;
    }

    /**
     * @return true for a posted comment that raises no defect
     */
    public boolean isPositive() {
        return !defectRaised && !draft && !deleted;
    }

    public String getJiraIssueKey() {
        return jiraIssueKey;
    }

    public void setJiraIssueKey(String jiraIssueKey) {
        this.jiraIssueKey = jiraIssueKey;
    }

    /**
     * @return the comment this replies to, or null for the first comment of a discussion
     */
    public Comment getReplyToComment() {
        return replyToComment;
    }

    public void setReplyToComment(Comment replyToComment) {
        this.replyToComment = replyToComment;
    }

    public boolean isReply() {
        return replyToComment != null;
    }

    /**
     * @return the first comment of this comment's discussion
     */
    public Comment getRootComment() {
        Comment root = this;
        while (root.getReplyToComment() != null) {
            root = root.getReplyToComment();
        }
        return root;
    }

    /**
     * Adds a reply to this comment.
     */
    @Override
    public void addComment(Comment reply) {
        super.addComment(reply);
        reply.setReplyToComment(this);
    }

    public FRXComment getFrxComment() {
        return frxComment;
    }

    public void setFrxComment(FRXComment frxComment) {
        this.frxComment = frxComment;
    }

    public InlineComment getInlineComment() {
        return inlineComment;
    }

    public void setInlineComment(InlineComment inlineComment) {
        this.inlineComment = inlineComment;
    }

    /**
     * @return true for the first comment of a discussion on a file
     */
    public boolean isRevision() {
        return !isReply() && (frxComment != null || inlineComment != null);
    }

    /**
     * Where a comment's discussion stands: on the review, on a whole file, or on lines of a file.
     */
    public enum Type {
        GENERAL_COMMENT, FRX_COMMENT, INLINE_COMMENT
    }

    /**
     * @return the type of this comment's discussion; a reply has the type of its first comment
     */
    public Type getType() {
        Comment root = getRootComment();
        if (root.getInlineComment() != null) {
            return Type.INLINE_COMMENT;
        }
        return root.getFrxComment() != null ? Type.FRX_COMMENT : Type.GENERAL_COMMENT;
    }

    public Set<CommentReadStatus> getCommentReadStatus() {
        return commentReadStatus;
    }

    public void setCommentReadStatus(Set<CommentReadStatus> commentReadStatus) {
        this.commentReadStatus = commentReadStatus;
    }

    /**
     * @return the user's read status record of this comment, or null
     */
    public CommentReadStatus getReadStatus(User reader) {
        for (CommentReadStatus status : commentReadStatus) {
            if (status.getUser().equals(reader)) {
                return status;
            }
        }
        return null;
    }

    public CommentReadStatus.Status getReadStatusValue(User reader) {
        CommentReadStatus status = getReadStatus(reader);
        return status == null ? CommentReadStatus.Status.UNREAD : status.getStatus();
    }

    public boolean isRead(User reader) {
        return getReadStatusValue(reader) == CommentReadStatus.Status.READ;
    }

    /**
     * Posted and not deleted.
     */
    public boolean isVisibleToAll() {
        return !draft && !deleted;
    }

    /**
     * Visible to all, or a draft of the given user.
     */
    public boolean isVisible(User viewer) {
        return !deleted && (!draft || (viewer != null && viewer.equals(user)));
    }

    public String getPermaId() {
        return PERMAID_PREFIX + id;
    }

    public PermId<CommentData> getPermId() {
        return new PermId<CommentData>(getPermaId());
    }

    public Map<String, FieldDefinition> getFieldDefinitions() {
        if (review != null && review.getMetricsVersion() != null) {
            return MetricsManager.INSTANCE.getConfig(review.getMetricsVersion()).getCommentFields();
        }
        return new HashMap<String, FieldDefinition>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null || !(o instanceof Comment)) return false;
        Integer oid = ((Comment) o).getId();
        return oid != null && id.equals(oid);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id;
    }

    public String toString() {
        return getPermaId();
    }
}
