/*
 * Holds one changeset hit of the commit message search. The repository and both ids are fixed when
 * the object is built. The author, date, message and highlighted forms are filled in afterwards
 * through the setters, and each getter gives null until its setter is called. getType always
 * reports CHANGESET_COMMENTS.
 */
package com.atlassian.fecru.search.changesets;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

import java.util.Date;

/**
 * A changeset found by its commit message or id, with the highlighted forms of both.
 */
public class ChangesetResult implements SearchResult {
    private final String repository;
    /**
     * The full changeset id, as opposed to displayCsid, which may be shortened
     * (SearchUtils.getDisplayId truncates Git and Mercurial hashes).
     */
    private final String csid;
    private final String displayCsid;
    private String author;
    private Date date;
    private String comment;
    /**
     * HTML form of displayCsid with the matched text marked, kept separate so the plain value
     * stays usable.
     */
    private String highlightedDisplayCsid;
    /**
     * HTML form of comment with the query words marked.
     */
    private String highlightedComment;

    public ChangesetResult(String repository, String csid, String displayCsid) {
        this.repository = repository;
        this.csid = csid;
        this.displayCsid = displayCsid;
    }

    public SearchType getType() {
        return SearchType.CHANGESET_COMMENTS;
    }

    public String getRepository() {
        return repository;
    }

    public String getCsid() {
        return csid;
    }

    public String getDisplayCsid() {
        return displayCsid;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public String getHighlightedDisplayCsid() {
        return highlightedDisplayCsid;
    }

    public String getHighlightedComment() {
        return highlightedComment;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setHighlightedDisplayCsid(String highlightedDisplayCsid) {
        this.highlightedDisplayCsid = highlightedDisplayCsid;
    }

    public void setHighlightedComment(String highlightedComment) {
        this.highlightedComment = highlightedComment;
    }
}
