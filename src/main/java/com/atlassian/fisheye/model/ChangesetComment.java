/*
 * Holds one comment on a changeset in a repository: its author, message, an optional parent it
 * replies to, draft, deleted and defect flags, and creation and last-update times in epoch
 * milliseconds. The setters for repository, csid and message pass the value through
 * ModelUtils.ensureNotNullOrEmpty. The full constructor goes through those setters, so the same
 * checks apply at construction. Equality and hashing rest on the id alone, which stays null until
 * one is set, and ordering uses the update time with the id as tie-breaker. getPermaId and toInfo
 * give outward-facing forms: a prefixed id string and a detached snapshot.
 */
package com.atlassian.fisheye.model;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.ModelUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.sun.istack.NotNull;

import java.util.Date;

public class ChangesetComment implements Comparable<ChangesetComment> {

    /**
     * Maximum message length handed to StringUtil.truncate by getTruncatedMessage.
     */
    private static final int DISPLAY_TRUNCATE_LENGTH = 47;

    /**
     * getPermaId puts this before the id, and DefaultChangesetCommentManager strips exactly this
     * many leading characters to turn a perma-id back into a numeric id.
     */
    public static final String PERMAID_PREFIX = "CSCMT:";

    private Integer id;
    private long createDateTime;
    private long updatedDateTime;

    @NotNull
    private String repository;

    @NotNull
    private String csid;

    @NotNull
    private String message;

    private boolean draft = false;
    /**
     * The changeset query in DefaultChangesetCommentManager skips rows where this flag is true.
     */
    private boolean deleted = false;
    private boolean defectRaised = false;

    @NotNull
    private User user;

    private ChangesetComment replyToComment;    // null if this is an original comment


    /**
     * Stamps both times with one shared current instant, so a new comment starts with equal create
     * and update times.
     */
    ChangesetComment() {
        long time = System.currentTimeMillis();
        setCreateDateTime(time);
        setUpdatedDateTime(time);
    }

    public ChangesetComment(User user, String repname, String csid, String newComment,
                            ChangesetComment parentComment, boolean defect, boolean draft) {
        // Calls this() first so the timestamps are set before any other field; the later setters
        // for csid, message and repository then run their not-null-or-empty checks on the
        // arguments.
        this();
        setUser(user);
        setReplyToComment(parentComment);
        setDefectRaised(defect);
        setDraft(draft);

        setCsid(csid);
        setMessage(newComment);
        setRepository(repname);
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        ModelUtils.ensureNotNullOrEmpty("Changeset comment messages", message);
        this.message = message;
    }

    public boolean getDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean getDefectRaised() {
        return defectRaised;
    }

    public void setDefectRaised(boolean defectRaised) {
        this.defectRaised = defectRaised;
    }

    public boolean isDefectRaised() {
        return defectRaised;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ChangesetComment getReplyToComment() {
        return replyToComment;
    }

    public void setReplyToComment(ChangesetComment replyToComment) {
        this.replyToComment = replyToComment;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        ModelUtils.ensureNotNullOrEmpty("Comment repository", repository);
        this.repository = repository;
    }

    public String getCsid() {
        return csid;
    }

    public void setCsid(String csid) {
        ModelUtils.ensureNotNullOrEmpty("Changeset comment csids", csid);
        this.csid = csid;
    }

    public long getUpdatedDateTime() {
        return updatedDateTime;
    }

    public Date getUpdatedDate() {
        return new Date(updatedDateTime);
    }

    public void setUpdatedDateTime(long updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public long getCreateDateTime() {
        return createDateTime;
    }

    public Date getCreateDate() {
        return new Date(createDateTime);
    }

    public void setCreateDateTime(long createDateTime) {
        this.createDateTime = createDateTime;
    }


    /**
     * When id is null, only the very same reference counts as equal; otherwise two comments are
     * equal when both have ids and the ids match, whatever their other fields hold.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (id == null) {
            return false;
        }
        if (!(o instanceof ChangesetComment)) {
            return false;
        }
        Integer oid = ((ChangesetComment) o).getId();
        return oid != null && id.equals(oid);
    }

    /**
     * Throws IllegalStateException for a comment with no id, so a comment must have its id before
     * it is put in a hash-based set or map.
     */
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        } else {
            return id.intValue();
        }
    }

    /**
     * Reads the author's username, so a user must be set before this is called.
     */
    public String toString() {
        return super.toString()
                + "("
                + getId()
                + ": "
                + getUser().getUsername()
                + ", "
                + getCreateDate()
                + (isDraft() ? ", Draft" : "")
                + (isDefectRaised() ? ", Defect" : "")
                + ", "
                + getMessage()
                + ")";
    }

    /**
     * Compares first on last-edited date/time, then on comment id
     */
    @Override
    public int compareTo(ChangesetComment o) {
        if (o == null) {
            return 1;
        }

        if (updatedDateTime != o.updatedDateTime) {
            // The sign of the long difference is turned into -1, 0 or 1 rather than casting the
            // difference to int; for example, update times 1000 and 1500 give -500 and so -1.
            return (int) Math.signum(updatedDateTime - o.updatedDateTime);
        }

        // Equal update times fall back to the id difference; for example, ids 7 and 4 give 3, so
        // the higher id sorts later.
        return id.intValue() - o.getId().intValue();
    }


    public String getTruncatedMessage() {
        return StringUtil.truncate(message, DISPLAY_TRUNCATE_LENGTH, true);
    }

    /**
     * For id 42 this gives "CSCMT:42".
     */
    public String getPermaId() {
        return PERMAID_PREFIX + id;
    }

    public Info toInfo() {
        // Copies the scalar fields and the author's username into an Info, using the last-update
        // time as its timestamp.
        return new Info(getId(), getUpdatedDateTime(), getRepository(), getCsid(), getMessage(), getUser().getUsername());
    }

    /**
     * A Simple DTO without any of the backing objects (users, threads, comments).
     */
    public static class Info {
        private final Integer id;
        private final long timestamp;
        private final String repository;
        private final String csid;
        private final String message;
        private final String author;

        /**
         * Package-private, so Info objects are built by toInfo or by other classes in this
         * package; every field is final, so a snapshot never changes after it is built.
         */
        Info(Integer id, long timestamp, String repository, String csid, String message, String author) {
            this.id = id;
            this.timestamp = timestamp;
            this.repository = repository;
            this.csid = csid;
            this.message = message;
            this.author = author;
        }

        public Integer getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getRepository() {
            return repository;
        }

        public String getCsid() {
            return csid;
        }

        public String getMessage() {
            return message;
        }

        public String getAuthor() {
            return author;
        }
    }
}
