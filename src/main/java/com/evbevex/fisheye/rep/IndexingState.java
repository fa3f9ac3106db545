package com.evbevex.fisheye.rep;

/**
 * The phase a repository's scan is in, as kept in the cache's scan properties.
 */
public enum IndexingState {
    PROCESSING_REVISIONS(0),
    INDEXING_METADATA(1),
    INDEXING_CONTENT(2);

    /** the value stored in the cache */
    public final int infdbInt;

    IndexingState(int infdbInt) {
        this.infdbInt = infdbInt;
    }

    /**
     * The state stored as the given value; an unknown value gives PROCESSING_REVISIONS, so the
     * scan starts over from the revisions.
     */
    public static IndexingState getState(long value) {
        for (IndexingState state : values()) {
            if (state.infdbInt == value) {
                return state;
            }
        }
        return PROCESSING_REVISIONS;
    }
}
