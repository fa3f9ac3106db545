/*
 * Holds one content-search hit: its repository, path, changeset id and date are fixed at
 * construction, while the display id and the highlighter are set afterwards. Highlighting is
 * deferred: setHighlighter stores a highlighter, generateHighlight runs it and caches the text,
 * and getHighlightedContent returns that cache. Until generateHighlight has run,
 * getHighlightedContent returns null.
 */
package com.atlassian.fecru.search.content;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;
import com.evbevex.fisheye.Path;

import java.util.Date;

/**
 * A file revision whose content matched, with the matching snippets highlighted.
 */
public class ContentResult implements SearchResult {
    private final String repository;
    private final Path path;
    private final String csid;
    private final Date date;
    /**
     * Not set by the constructor, so it stays null until setDisplayCsid is called.
     */
    private String displayCsid;
    private ContentHighlighter highlighter;
    private String highlightedContent;

    public ContentResult(String repository, Path path, String csid, Date date) {
        this.repository = repository;
        this.path = path;
        this.csid = csid;
        this.date = date;
    }

    public SearchType getType() {
        return SearchType.CONTENT;
    }

    public String getRepository() {
        return repository;
    }

    public Path getPath() {
        return path;
    }

    public String getCsid() {
        return csid;
    }

    public Date getDate() {
        return date;
    }

    public String getDisplayCsid() {
        return displayCsid;
    }

    public void setDisplayCsid(String displayCsid) {
        this.displayCsid = displayCsid;
    }

    public void setHighlighter(ContentHighlighter highlighter) {
        this.highlighter = highlighter;
    }

    /**
     * Builds the highlighted snippets with the highlighter set before.
     */
    public void generateHighlight() {
        // With no highlighter set, the cached text becomes null rather than "". Each call runs the
        // highlighter again and replaces the earlier text.
        highlightedContent = highlighter == null ? null : highlighter.highlightContent();
    }

    public String getHighlightedContent() {
        return highlightedContent;
    }
}
