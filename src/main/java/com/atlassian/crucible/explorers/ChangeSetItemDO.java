package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * A file revision of a listed changeset, and whether the review already holds it.
 */
public class ChangeSetItemDO {
    private final CrucibleRevision revision;
    private final boolean inThisReview;

    public ChangeSetItemDO(CrucibleRevision revision, boolean inThisReview) {
        this.revision = revision;
        this.inThisReview = inThisReview;
    }

    /**
     * @return the review's revision, or null when the review does not hold it
     */
    public CrucibleRevision getRevision() {
        return revision;
    }

    public boolean isInThisReview() {
        return inThisReview;
    }
}
