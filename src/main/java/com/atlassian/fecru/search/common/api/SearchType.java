/*
 * Names each kind of search with its group, display labels, a short code and a hint word.
 * byShortcut and byHint map those strings back to constants, ignoring case. Per-type methods
 * decide which sort orders apply and whether results depend on repository indexing.
 */
package com.atlassian.fecru.search.common.api;

import com.atlassian.fisheye.search.SearchSortOrder;

public enum SearchType {
    /**
     * All shortcuts and all hints are distinct, so byShortcut and byHint each match at most one
     * constant.
     */
    FILE_PATHS(SearchGroup.SOURCE, "Files and directories", "File or directory", "fd", "file"),
    CHANGESET_COMMENTS(SearchGroup.SOURCE, "Commit messages", "Commit message", "cm", "commit"),
    CHANGESET_DIFFS(SearchGroup.SOURCE, "Diffs", "Diff", "cd", "diff"),
    CONTENT(SearchGroup.SOURCE, "Content", "Content", "ct", "content"),
    COMMITTERS(SearchGroup.SOURCE, "Committers", "Committer", "ci", "committer"),
    REVIEW_DETAILS(SearchGroup.REVIEWS, "Reviews", "Review", "dt", "detail"),
    REVIEW_COMMENTS(SearchGroup.REVIEWS, "Comments", "Comment", "rc", "reviewcomment"),
    USERS(SearchGroup.QUICKNAV, "Users", "User", "us", "user");

    private final SearchGroup group;
    private final String descriptionPlural;
    private final String descriptionSingular;
    private final String shortcut;
    private final String hint;

    SearchType(SearchGroup group, String descriptionPlural, String descriptionSingular, String shortcut, String hint) {
        this.group = group;
        this.descriptionPlural = descriptionPlural;
        this.descriptionSingular = descriptionSingular;
        this.shortcut = shortcut;
        this.hint = hint;
    }

    /**
     * Returns the constant's declared name, for example "FILE_PATHS".
     */
    public String getName() {
        return name();
    }

    /**
     * Returns a new array of all constants, in declaration order, on each call.
     */
    public SearchType[] getValues() {
        return values();
    }

    public String getDescriptionSingular() {
        return descriptionSingular;
    }

    public String getDescriptionPlural() {
        return descriptionPlural;
    }

    public String getShortcut() {
        return shortcut;
    }

    public String getHint() {
        return hint;
    }

    /**
     * The declaration position as text, so CONTENT gives "3"; inserting or reordering constants
     * changes these values.
     */
    public String getOrdinal() {
        return Integer.toString(ordinal());
    }

    public SearchGroup getGroup() {
        return group;
    }

    /**
     * Ignores case, so "CM" gives CHANGESET_COMMENTS. Unknown codes, null included, throw
     * IllegalArgumentException, where byHint would return null.
     */
    public static SearchType byShortcut(String s) {
        for (SearchType searchType : values()) {
            if (searchType.shortcut.equalsIgnoreCase(s)) {
                return searchType;
            }
        }
        throw new IllegalArgumentException("Unknown search type: " + s);
    }

    /**
     * "Commit" gives CHANGESET_COMMENTS; an unknown or null hint gives null, so callers must check
     * the result.
     */
    public static SearchType byHint(String s) {
        for (SearchType searchType : values()) {
            if (searchType.hint.equalsIgnoreCase(s)) {
                return searchType;
            }
        }
        return null;
    }

    /**
     * Every type can be ordered by relevance; those whose hits carry a date also newest first.
     */
    public SearchSortOrder[] getSortOrders() {
        // Only USERS, the sole QUICKNAV type, and COMMITTERS get relevance alone; every other type
        // also gets TOWARDS_PAST.
        return group == SearchGroup.QUICKNAV || this == COMMITTERS
                ? new SearchSortOrder[]{SearchSortOrder.BY_SCORE}
                : new SearchSortOrder[]{SearchSortOrder.BY_SCORE, SearchSortOrder.TOWARDS_PAST};
    }

    /**
     * Content and diffs are indexed after a repository is scanned, so their hits are incomplete
     * while it is indexing.
     */
    public boolean isAffectedByRepositoryIndexing() {
        return this == CHANGESET_DIFFS || this == CONTENT;
    }

    /**
     * Content and diffs are searched in each repository's own index, so how many repositories
     * one search opens is limited.
     */
    public boolean isLimitRepositoryCount() {
        return this == CHANGESET_DIFFS || this == CONTENT;
    }
}
