/*
 * Holds one review comment as a value object whose perma ids arrive as strings and are wrapped
 * into typed PermId objects during construction. The constructor is protected, so instances come
 * from subclasses such as GeneralCommentData, which pass their values through unchanged. After
 * construction only the read status can change, through setReadStatus; every other field is set
 * once.
 */
package com.atlassian.crucible.spi.data;

import com.atlassian.crucible.spi.PermId;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A review comment: text (and its rendering), flags, read status for the current user, author,
 * replies and metrics.
 */
public class CommentData {
    /**
     * Whether the current user has read the comment.
     */
    public enum Status {
        READ, UNREAD, LEAVE_UNREAD
    }

    private String message;
    private String messageAsHtml;
    private boolean draft;
    private boolean deleted;
    private boolean defectRaised;
    private boolean defectApproved;
    private Status readStatus;
    private UserData user;
    private Date createDate;
    private PermId<CommentData> permId;
    /**
     * Replies are typed as general comments whatever the subclass of this comment; the list is
     * stored as passed, not copied.
     */
    private List<GeneralCommentData> replies;
    /**
     * Metric values keyed by a string name; the map is stored as passed, so the caller's later
     * changes show through getMetrics.
     */
    private Map<String, CustomFieldData> metrics;
    private PermId<CommentData> parentCommentId;

    protected CommentData(String message, String messageAsHtml, boolean draft, boolean deleted, boolean defectRaised,
                          boolean defectApproved, Status readStatus, UserData user, Date createDate, String permaId,
                          List<GeneralCommentData> replies, Map<String, CustomFieldData> metrics, String parentCommentPermId) {
        this.message = message;
        this.messageAsHtml = messageAsHtml;
        this.draft = draft;
        this.deleted = deleted;
        this.defectRaised = defectRaised;
        this.defectApproved = defectApproved;
        this.readStatus = readStatus;
        this.user = user;
        this.createDate = createDate;
        // Both perm id strings go through toPermId, so a null string gives a null PermId rather
        // than a wrapper around null.
        this.permId = toPermId(permaId);
        this.replies = replies;
        this.metrics = metrics;
        this.parentCommentId = toPermId(parentCommentPermId);
    }

    /**
     * Returns null for null input, otherwise a new PermId wrapping the string unchanged; for
     * example, a null parentCommentPermId makes getParentCommentId return null.
     */
    private static PermId<CommentData> toPermId(String permaId) {
        return permaId == null ? null : new PermId<CommentData>(permaId);
    }

    public String getMessage() {
        return message;
    }

    public String getMessageAsHtml() {
        return messageAsHtml;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDefectRaised() {
        return defectRaised;
    }

    public boolean isDefectApproved() {
        return defectApproved;
    }

    public Status getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Status readStatus) {
        this.readStatus = readStatus;
    }

    public UserData getUser() {
        return user;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public PermId<CommentData> getPermId() {
        return permId;
    }

    public List<GeneralCommentData> getReplies() {
        return replies;
    }

    public Map<String, CustomFieldData> getMetrics() {
        return metrics;
    }

    public PermId<CommentData> getParentCommentId() {
        return parentCommentId;
    }
}
