/*
 * A value object holding a comment's id, time, text and author, together with the document of its
 * changeset. fromChangeSetComment builds both from the domain objects, and getWeight feeds
 * DocBatch's batch sizing.
 */
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.fisheye.rep.ChangeSet;

/**
 * A comment on a changeset, with the changeset it is on, as it goes into the cross-repository
 * index.
 */
public class ChangesetCommentDoc implements BatchableDoc {

    private final ChangesetDoc changesetDoc;
    private final Integer id;
    private final long timestamp;
    private final String message;
    private final String author;

    public ChangesetCommentDoc(ChangesetDoc changesetDoc, Integer id, long timestamp, String message, String author) {
        this.changesetDoc = changesetDoc;
        this.id = id;
        this.timestamp = timestamp;
        this.message = message;
        this.author = author;
    }

    public static ChangesetCommentDoc fromChangeSetComment(ChangeSet changeSet, ChangesetComment.Info comment) {
        return new ChangesetCommentDoc(ChangesetDoc.fromChangeSet(changeSet), comment.getId(), comment.getTimestamp(),
                comment.getMessage(), comment.getAuthor());
    }

    public ChangesetDoc getChangesetDoc() {
        return changesetDoc;
    }

    public Integer getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The weight is the changeset's weight plus one for each full 100 characters of message. For
     * example, a 250-character message on a changeset weighing 3 gives 3 + 2 = 5, and a null
     * message adds nothing.
     */
    public int getWeight() {
        return changesetDoc.getWeight() + (message == null ? 0 : message.length() / 100);
    }
}
