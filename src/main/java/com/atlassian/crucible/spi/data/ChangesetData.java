package com.atlassian.crucible.spi.data;

/**
 * A changeset, by id, to be added to a review.
 */
public class ChangesetData {
    private final String id;

    public ChangesetData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
