/*
 * An immutable description of a quick search, built through SearchScopeBuilder: set the wanted
 * fields with the with-methods, then call build, which copies them into a new SearchScope. The
 * builder supplies defaults of from 0, to Integer.MAX_VALUE (a page with no end), sorting by score
 * and any date, and a null sort order or time bucket falls back to those defaults. The constructor
 * also indexes the repositories by name for getRepositoryForName.
 */
package com.atlassian.fecru.search.common.api;

import com.atlassian.fisheye.quicksearch.action.HintParser;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a quick search covers and returns: the page of hits (from inclusive, to exclusive), the
 * repositories or project searched, the order, the time and user filters, and whether only the
 * count, highlights or result details are wanted.
 */
public class SearchScope {
    private final int from;
    private final int to;
    private final List<RepositoryHandle> repositories;
    /**
     * Filled in by the constructor from repositories; stays empty when repositories is null.
     */
    private final Map<String, RepositoryHandle> repositoriesByName;
    private final String projectKey;
    private final SearchSortOrder sortOrder;
    private final HintParser hints;
    private final boolean highlights;
    private final boolean countOnly;
    private final QuickSearchTimeBucket timeBucket;
    private final String user;

    /**
     * The builder's fields are read only here, so later with-calls on the builder do not change
     * this scope.
     */
    private SearchScope(SearchScopeBuilder b) {
        this.from = b.from;
        this.to = b.to;
        this.repositories = b.repositories;
        this.projectKey = b.projectKey;
        this.sortOrder = b.sortOrder;
        this.hints = b.hints;
        this.highlights = b.highlights;
        this.countOnly = b.countOnly;
        this.timeBucket = b.timeBucket;
        this.user = b.user;
        // LinkedHashMap keeps the order of the list; a name that appears twice keeps the later
        // handle.
        repositoriesByName = new LinkedHashMap<String, RepositoryHandle>();
        if (repositories != null) {
            for (RepositoryHandle handle : repositories) {
                repositoriesByName.put(handle.getName(), handle);
            }
        }
    }

    public static SearchScopeBuilder builder() {
        return new SearchScopeBuilder();
    }

    public int from() {
        return from;
    }

    public int to() {
        return to;
    }

    /** @return the number of hits on the page */
    public int length() {
        // For from 20 and to 30 this is 10; with the defaults of from 0 and to Integer.MAX_VALUE
        // it is Integer.MAX_VALUE.
        return to - from;
    }

    /** @return whether the hit of this rank is on the page */
    public boolean inScope(int rank) {
        // With from 20 and to 30, ranks 20 through 29 are in scope and rank 30 is not.
        return rank >= from && rank < to;
    }

    /** @return the repositories searched, or null when none were set */
    public List<RepositoryHandle> getRepositories() {
        return repositories;
    }

    public RepositoryHandle getRepositoryForName(String name) {
        // Gives null for a name that is not among the repositories, and for every name when no
        // repositories were set.
        return repositoriesByName.get(name);
    }

    public String getProjectKey() {
        return projectKey;
    }

    public SearchSortOrder getSortOrder() {
        return sortOrder;
    }

    public HintParser getHints() {
        return hints;
    }

    public boolean isHighlights() {
        return highlights;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    /** @return whether hits are filled in with details from their repositories (always) */
    public boolean isDetails() {
        return true;
    }

    public QuickSearchTimeBucket getTimeBucket() {
        return timeBucket;
    }

    /** @return the user whose work is searched, or null for everyone */
    public String getUser() {
        return user;
    }

    public static class SearchScopeBuilder {
        private int from;
        /**
         * Integer.MAX_VALUE as the exclusive end leaves the page without an upper limit unless
         * withTo is called.
         */
        private int to = Integer.MAX_VALUE;
        private List<RepositoryHandle> repositories;
        private String projectKey;
        /**
         * Default order when withSort is never called or is given null.
         */
        private SearchSortOrder sortOrder = SearchSortOrder.BY_SCORE;
        private HintParser hints;
        private boolean highlights;
        private boolean countOnly;
        /**
         * Default filter when withTimeBucket is never called or is given null; its start time is
         * the epoch.
         */
        private QuickSearchTimeBucket timeBucket = QuickSearchTimeBucket.ANY_DATE;
        private String user;

        public SearchScopeBuilder withFrom(int from) {
            this.from = from;
            return this;
        }

        public SearchScopeBuilder withTo(int to) {
            this.to = to;
            return this;
        }

        public SearchScopeBuilder withRepositories(List<RepositoryHandle> repositories) {
            this.repositories = repositories;
            return this;
        }

        public SearchScopeBuilder withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }

        public SearchScopeBuilder withSort(SearchSortOrder sortOrder) {
            // Null maps to BY_SCORE, so a built scope never has a null sort order.
            this.sortOrder = sortOrder == null ? SearchSortOrder.BY_SCORE : sortOrder;
            return this;
        }

        public SearchScopeBuilder withHints(HintParser hints) {
            this.hints = hints;
            return this;
        }

        public SearchScopeBuilder withHighlights(boolean highlights) {
            this.highlights = highlights;
            return this;
        }

        public SearchScopeBuilder withCountOnly(boolean countOnly) {
            this.countOnly = countOnly;
            return this;
        }

        public SearchScopeBuilder withTimeBucket(QuickSearchTimeBucket timeBucket) {
            // Null maps to ANY_DATE, so a built scope never has a null time bucket.
            this.timeBucket = timeBucket == null ? QuickSearchTimeBucket.ANY_DATE : timeBucket;
            return this;
        }

        public SearchScopeBuilder withUser(String user) {
            this.user = user;
            return this;
        }

        /**
         * Each call makes a new scope from the current fields, so one builder can produce several
         * scopes.
         */
        public SearchScope build() {
            return new SearchScope(this);
        }
    }
}
