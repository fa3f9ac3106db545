package com.atlassian.crucible.activity.lucene;

import com.evbevex.fisheye.lucene.LuceneConnection;

/**
 * The Lucene indexes of the review data.
 */
public enum CrucibleIndexes implements LuceneConnection.IndexConfig {
    /** reviews, comments, state changes, completions and reviewer changes */
    REVIEW(0);

    private final int index;

    CrucibleIndexes(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
