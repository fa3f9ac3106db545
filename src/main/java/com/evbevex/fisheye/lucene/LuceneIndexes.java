package com.evbevex.fisheye.lucene;

/**
 * The Lucene indexes of one repository, each in its own directory "idxN" of the repository's
 * cache directory. Number 3 held the changeset index, which moved to the cross-repository
 * indexes; its directory is removed by an upgrade task and the number is not reused.
 */
public enum LuceneIndexes implements LuceneConnection.IndexConfig {
    /** revision metadata */
    METADATA(0),
    /** file content */
    CONTENT(1),
    /** added and removed diff lines */
    DIFFTEXT(2);

    private final int index;

    LuceneIndexes(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * @return the indexes a repository opens
     */
    public static LuceneIndexes[] activeValues() {
        return values();
    }
}
