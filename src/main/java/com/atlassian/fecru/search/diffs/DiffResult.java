/*
 * Collects one changeset whose diff matched. The engine and both changeset ids are fixed at
 * construction, author, comment and date are set afterwards, and files are appended one at a time
 * through addFile. Each DiffFile carries its own highlighter and computes its added and removed
 * highlights only when its generateHighlight is called; until then both getters return null. The
 * repository name is not stored but read from the engine on every call.
 */
package com.atlassian.fecru.search.diffs;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.rep.RepositoryEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A changeset whose diff matched: its files with the matching added and removed lines
 * highlighted, and the changeset's author, comment and date.
 */
public class DiffResult implements SearchResult {

    /** One file of the changeset whose diff matched. */
    public static class DiffFile {
        private final String filename;
        private final String directory;
        private final String revision;
        /**
         * Must not be null by the time generateHighlight is called, since that method uses it
         * without a check.
         */
        private final DiffFieldHighlighter highlighter;
        private String highlightedAdded;
        private String highlightedRemoved;

        DiffFile(String filename, String directory, String revision, DiffFieldHighlighter highlighter) {
            this.filename = filename;
            this.directory = directory;
            this.revision = revision;
            this.highlighter = highlighter;
        }

        public String getFilename() {
            return filename;
        }

        public String getDirectory() {
            return directory;
        }

        public String getRevision() {
            return revision;
        }

        /**
         * Runs both highlights against the same hit, added first, then removed; a second call
         * replaces both cached strings.
         */
        public void generateHighlight() {
            highlightedAdded = highlighter.highlightAdded();
            highlightedRemoved = highlighter.highlightRemoved();
        }

        public String getHighlightedAdded() {
            return highlightedAdded;
        }

        public String getHighlightedRemoved() {
            return highlightedRemoved;
        }
    }

    private final RepositoryEngine engine;
    private final String csid;
    private final String displayCsid;
    /**
     * Keeps files in the order addFile was called. getFiles returns this list itself, so changes
     * made through it change this result.
     */
    private final List<DiffFile> files = new ArrayList<DiffFile>();
    private String author;
    private String comment;
    private Date date;

    public DiffResult(RepositoryEngine engine, String csid, String displayCsid) {
        this.engine = engine;
        this.csid = csid;
        this.displayCsid = displayCsid;
    }

    public SearchType getType() {
        return SearchType.CHANGESET_DIFFS;
    }

    /**
     * Duplicates are not checked, so adding the same file twice lists it twice.
     */
    public void addFile(String filename, String directory, String revision, DiffFieldHighlighter highlighter) {
        files.add(new DiffFile(filename, directory, revision, highlighter));
    }

    public List<DiffFile> getFiles() {
        return files;
    }

    public RepositoryEngine getEngine() {
        return engine;
    }

    /**
     * Asks the engine each time, so the engine given to the constructor must be non-null for this
     * to work.
     */
    public String getRepository() {
        return engine.getName();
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

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
