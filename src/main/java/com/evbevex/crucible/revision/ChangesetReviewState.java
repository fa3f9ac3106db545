package com.evbevex.crucible.revision;

/**
 * How much of a changeset a review holds: all of its files, some, or none.
 */
public enum ChangesetReviewState {
    FULL,
    PARTIAL,
    NONE
}
