package com.atlassian.crucible.scm;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A changeset of an SCM plugin repository: the revisions it made, with what the plugin knows of
 * each (maybe nothing).
 */
public class ChangeSet {
    private final String csid;
    private final String author;
    private final String comment;
    private final Date date;
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    public ChangeSet(String csid, String author, String comment, Date date, List<RevisionKey> revisions) {
        this.csid = csid;
        this.author = author;
        this.comment = comment;
        this.date = date;
        for (RevisionKey key : revisions) {
            this.revisions.put(key, null);
        }
    }

    public String getCsid() {
        return csid;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public List<RevisionKey> getRevisions() {
        return new java.util.ArrayList<RevisionKey>(revisions.keySet());
    }

    /**
     * @return the details of a revision of this changeset, or null if the plugin gave none
     */
    public RevisionData getMaybeDetails(RevisionKey key) {
        return revisions.get(key);
    }

    public void setMaybeDetails(RevisionKey key, RevisionData data) {
        revisions.put(key, data);
    }
}
