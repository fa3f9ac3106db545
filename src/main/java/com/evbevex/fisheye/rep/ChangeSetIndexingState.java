package com.evbevex.fisheye.rep;

/**
 * How far a changeset has come through scanning and indexing, in order. The value stored in the
 * cache is the ordinal.
 */
public enum ChangeSetIndexingState {
    UNKNOWN,
    SCANNED,
    INFILLED,
    METADATA_INDEXED,
    CONTENT_INDEXED,
    COMPLETE;

    public int getValue() {
        return ordinal();
    }

    /**
     * The state before this one; UNKNOWN has none and gives itself.
     */
    public ChangeSetIndexingState previous() {
        return ordinal() == 0 ? this : values()[ordinal() - 1];
    }

    public static ChangeSetIndexingState getState(int value) {
        ChangeSetIndexingState[] states = values();
        if (value < 0 || value >= states.length) {
            return UNKNOWN;
        }
        return states[value];
    }
}
