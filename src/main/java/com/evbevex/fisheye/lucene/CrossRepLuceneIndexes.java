package com.evbevex.fisheye.lucene;

/**
 * The Lucene indexes shared by all repositories, each in its own directory "idxN" of the
 * cross-repository index directory.
 */
public enum CrossRepLuceneIndexes implements LuceneConnection.IndexConfig {
    /** changesets, paths, branches and authors of all repositories */
    METADATA(0),
    /** the quick-navigation index */
    QUICKNAV(1);

    private final int index;

    CrossRepLuceneIndexes(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
