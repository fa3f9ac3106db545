/*
 * Makes general comments through either the public constructor or the Builder, which gathers the
 * same thirteen values and passes them on in the same order. Both routes end in CommentData's
 * constructor, which wraps the perma id strings into PermId objects. Builder fields left unset
 * default to false for the flags and to null for the rest.
 */
package com.atlassian.crucible.spi.data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A comment on the review as a whole, or a reply to another comment.
 */
public class GeneralCommentData extends CommentData {
    /**
     * Passes every argument unchanged to CommentData; the parameter order must match that
     * constructor's exactly, because several neighbouring parameters share a type and a swap would
     * still compile.
     */
    public GeneralCommentData(String message, String messageAsHtml, boolean draft, boolean deleted, boolean defectRaised,
                              boolean defectApproved, Status readStatus, UserData user, Date createDate, String permaId,
                              List<GeneralCommentData> replies, Map<String, CustomFieldData> metrics, String parentCommentPermId) {
        super(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus, user, createDate, permaId,
                replies, metrics, parentCommentPermId);
    }

    /**
     * Returns a new, empty builder on each call.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String message;
        private String messageAsHtml;
        private boolean draft;
        private boolean deleted;
        private boolean defectRaised;
        private boolean defectApproved;
        private Status readStatus;
        private UserData user;
        private Date createDate;
        /**
         * Kept as a plain string; the conversion to PermId happens only when build reaches
         * CommentData.
         */
        private String permaId;
        /**
         * References, not copies: the list given here, like the metrics map, is the one every
         * built comment shares.
         */
        private List<GeneralCommentData> replies;
        private Map<String, CustomFieldData> metrics;
        private String parentCommentPermId;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessageAsHtml(String messageAsHtml) {
            this.messageAsHtml = messageAsHtml;
            return this;
        }

        public Builder setDraft(boolean draft) {
            this.draft = draft;
            return this;
        }

        public Builder setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public Builder setDefectRaised(boolean defectRaised) {
            this.defectRaised = defectRaised;
            return this;
        }

        public Builder setDefectApproved(boolean defectApproved) {
            this.defectApproved = defectApproved;
            return this;
        }

        public Builder setReadStatus(Status readStatus) {
            this.readStatus = readStatus;
            return this;
        }

        public Builder setUser(UserData user) {
            this.user = user;
            return this;
        }

        public Builder setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder setPermaId(String permaId) {
            this.permaId = permaId;
            return this;
        }

        public Builder setReplies(List<GeneralCommentData> replies) {
            this.replies = replies;
            return this;
        }

        public Builder setMetrics(Map<String, CustomFieldData> metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder setParentCommentPermId(String parentCommentPermId) {
            this.parentCommentPermId = parentCommentPermId;
            return this;
        }

        /**
         * Creates a new comment from the builder's current values on each call, so one builder can
         * build several comments; they share the replies list and metrics map passed in.
         */
        public GeneralCommentData build() {
            return new GeneralCommentData(message, messageAsHtml, draft, deleted, defectRaised, defectApproved, readStatus,
                    user, createDate, permaId, replies, metrics, parentCommentPermId);
        }
    }
}
