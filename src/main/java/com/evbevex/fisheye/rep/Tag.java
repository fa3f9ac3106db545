package com.evbevex.fisheye.rep;

import com.atlassian.fisheye.dvcs.DvcsUtils;

/**
 * A named tag on a changeset.
 */
public class Tag {

    private final String name;
    private final String changesetId;

    public Tag(String name, String changesetId) {
        this.name = name;
        this.changesetId = changesetId;
    }

    public String getName() {
        return name;
    }

    public String getChangesetId() {
        return changesetId;
    }

    /**
     * True when the other tag has the same name and a changeset id naming the same commit, where
     * an abbreviated hash matches the full one.
     */
    public boolean hashEquals(Tag other) {
        return other != null && name.equals(other.name) && DvcsUtils.hashEquals(changesetId, other.changesetId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        Tag other = (Tag) o;
        return name.equals(other.name)
                && (changesetId == null ? other.changesetId == null : changesetId.equals(other.changesetId));
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + (changesetId == null ? 0 : changesetId.hashCode());
    }

    @Override
    public String toString() {
        return name + "@" + changesetId;
    }
}
