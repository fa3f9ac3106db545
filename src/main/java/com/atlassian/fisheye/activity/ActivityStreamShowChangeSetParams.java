package com.atlassian.fisheye.activity;

/**
 * What the activity stream knows about the changeset it was asked to show (the showId request
 * parameter), so the page can say why that changeset is not in the list.
 */
public class ActivityStreamShowChangeSetParams {

    private final String repName;
    private final String showId;
    private final boolean changeSetExists;
    private final boolean indexing;
    private final boolean possiblyFiltered;

    /**
     * @param repName          the repository of the changeset
     * @param showId           the changeset id asked for, possibly shortened
     * @param changeSetExists  whether the repository has that changeset
     * @param indexing         whether the repository is still being indexed, so the changeset may
     *                         not be known yet
     * @param possiblyFiltered whether the changeset exists but the stream's filters may hide it
     */
    public ActivityStreamShowChangeSetParams(String repName, String showId, boolean changeSetExists,
                                             boolean indexing, boolean possiblyFiltered) {
        this.repName = repName;
        this.showId = showId;
        this.changeSetExists = changeSetExists;
        this.indexing = indexing;
        this.possiblyFiltered = possiblyFiltered;
    }

    public String getRepName() {
        return repName;
    }

    public String getShowId() {
        return showId;
    }

    public boolean isChangeSetExists() {
        return changeSetExists;
    }

    public boolean isIndexing() {
        return indexing;
    }

    public boolean isPossiblyFiltered() {
        return possiblyFiltered;
    }
}
