/*
 * Holds five independent flags describing a file change; all are final and set once.
 */
package com.atlassian.crucible.spi.data;

/**
 * How the file of a review item changed in its commit.
 */
public class FisheyeReviewItemAttibutes {
    private final boolean added;
    private final boolean deleted;
    private final boolean modified;
    private final boolean moved;
    private final boolean copied;

    /**
     * Chains to the full constructor with every flag false, giving an instance whose is-methods
     * all return false.
     */
    public FisheyeReviewItemAttibutes() {
        this(false, false, false, false, false);
    }

    /**
     * Stores each flag as given; nothing ties the flags together, so several may be true at once.
     */
    public FisheyeReviewItemAttibutes(boolean added, boolean deleted, boolean modified, boolean moved, boolean copied) {
        this.added = added;
        this.deleted = deleted;
        this.modified = modified;
        this.moved = moved;
        this.copied = copied;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isCopied() {
        return copied;
    }
}
