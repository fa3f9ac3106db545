/*
 * Reads author, path, revision, display revision, date and changeset id from a FileRevision once,
 * at construction, and exposes them through getters.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

import java.util.Date;

public class BlameInfo {
    private String author;
    private Path path;
    private String revision;
    private long date;
    private String displayRevision;
    private String changesetId;

    public BlameInfo(FileRevision fileRevision) {
        this.author = fileRevision.getAuthor();
        this.path = fileRevision.getPath();
        this.revision = fileRevision.getRevision();
        this.displayRevision = fileRevision.getDisplayRevision();
        this.date = fileRevision.getDate();
        this.changesetId = fileRevision.getChangeSetId();
    }

    public String getAuthor() {
        return author;
    }

    public Path getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    public long getDate() {
        return date;
    }

    /**
     * Wraps the stored value as milliseconds since the epoch, building a new Date on each call so
     * callers cannot alter the stored value.
     */
    public Date getDateValue() {
        return new Date(date);
    }

    public String getDisplayRevision() {
        return displayRevision;
    }

    public String getChangesetId() {
        return changesetId;
    }
}
