/*
 * Holds one committer hit, made up of the repository, the plain committer name and a highlighted
 * form of that name. Hits sort by the plain name, with the repository breaking ties.
 */
package com.atlassian.fecru.search.users;

import com.atlassian.fecru.search.common.api.SearchResult;
import com.atlassian.fecru.search.common.api.SearchType;

/**
 * A committer of a repository found by the committer search. Results order by committer name,
 * then repository.
 */
public class CommitterSearchResult implements SearchResult, Comparable<CommitterSearchResult> {
    private final String repository;
    private final String committer;
    /**
     * Kept apart from committer so that sorting uses the plain name rather than any markup.
     */
    private final String highlightedCommitter;

    public CommitterSearchResult(String repository, String committer, String highlightedCommitter) {
        this.repository = repository;
        this.committer = committer;
        this.highlightedCommitter = highlightedCommitter;
    }

    public SearchType getType() {
        return SearchType.COMMITTERS;
    }

    public String getRepository() {
        return repository;
    }

    public String getCommitter() {
        return committer;
    }

    public String getHighlightedCommitter() {
        return highlightedCommitter;
    }

    /**
     * Case-sensitive String order. One committer found in two repositories still gets a fixed
     * order by repository name. A null name or repository on either side throws
     * NullPointerException.
     */
    public int compareTo(CommitterSearchResult o) {
        int c = committer.compareTo(o.committer);
        return c != 0 ? c : repository.compareTo(o.repository);
    }
}
