/*
 * Holds one file revision as a record of final fields: the constructor stores all twelve values as
 * given, and each getter returns its field. The ancestors list is handed back by reference, not
 * copied.
 */
package com.atlassian.fisheye.spi.data;

import java.util.Date;
import java.util.List;

/**
 * A revision of a file: author, date, state, line counts, changeset, ancestor revisions, commit
 * comment and the link to its raw content (empty for removed revisions).
 */
public class FileRevisionData {
    /**
     * The constants are declared in the order ADDED, CHANGED, REMOVED; reordering them changes
     * their ordinals and compareTo results.
     */
    public enum FileRevisionState {
        ADDED, CHANGED, REMOVED
    }

    private final String path;
    private final String rev;
    private final String author;
    private final Date date;
    private final FileRevisionState state;
    /**
     * The three line counts are plain ints, stored without any check that they are non-negative or
     * consistent with each other.
     */
    private final int totalLines;
    private final int linesAdded;
    private final int linesRemoved;
    private final String csid;
    /**
     * A List, so ancestors keep the order the caller gave them in.
     */
    private final List<String> ancestors;
    private final String comment;
    private final String contentLink;

    public FileRevisionData(String path, String rev, String author, Date date, FileRevisionState state, int totalLines,
                            int linesAdded, int linesRemoved, String csid, List<String> ancestors, String comment,
                            String contentLink) {
        this.path = path;
        this.rev = rev;
        this.author = author;
        this.date = date;
        this.state = state;
        this.totalLines = totalLines;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
        this.csid = csid;
        this.ancestors = ancestors;
        this.comment = comment;
        this.contentLink = contentLink;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public FileRevisionState getState() {
        return state;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }

    public String getCsid() {
        return csid;
    }

    public List<String> getAncestors() {
        return ancestors;
    }

    public String getComment() {
        return comment;
    }

    public String getContentLink() {
        return contentLink;
    }
}
