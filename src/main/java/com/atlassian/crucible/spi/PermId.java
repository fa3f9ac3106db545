package com.atlassian.crucible.spi;

import java.io.Serializable;

/**
 * Permanent id of a review, comment, review item or changeset comment, typed by the data class it
 * identifies (for example "CR-12" for a review, "CMT:34" for a comment).
 */
public class PermId<T> implements Serializable {
    private final String id;

    public PermId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermId && (id == null ? ((PermId) o).id == null : id.equals(((PermId) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
