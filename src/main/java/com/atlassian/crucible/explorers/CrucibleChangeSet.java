/*
 * Holds one changeset of a review source together with the review revisions of its files, all
 * fixed at construction. The getters return the stored objects as given, including the revisions
 * list itself.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;

import java.util.Date;
import java.util.List;

/**
 * A changeset of a review source with the review revisions of its files.
 */
public class CrucibleChangeSet {
    private final String id;
    /**
     * Kept beside id and returned only by its getter; toString uses id, not this value.
     */
    private final String displayId;
    private final List<CrucibleRevision> revisions;
    private final String comment;
    private final Date date;
    private final String author;
    private final Source source;

    public CrucibleChangeSet(String id, String displayId, List<CrucibleRevision> revisions, String comment, Date date,
                             String author, Source source) {
        this.id = id;
        this.displayId = displayId;
        this.revisions = revisions;
        this.comment = comment;
        this.date = date;
        this.author = author;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public List<CrucibleRevision> getRevisions() {
        return revisions;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    /**
     * @return when the changeset was committed (its date)
     */
    public Date getCreateDate() {
        // Returns the same field as getDate, so the two getters always agree.
        return date;
    }

    public String getAuthor() {
        return author;
    }

    public Source getSource() {
        return source;
    }

    public String toString() {
        // Joins the source's name and the id with a colon, for example a source named repo1 and id
        // 42 give repo1:42. It needs a non-null source.
        return source.getName() + ":" + id;
    }
}
