package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * An uploaded file revision as listed on the upload page, noting whether the review already
 * holds it (then it is shown without the collapse button).
 */
public class UploadDO {
    private final CrucibleRevision revision;
    private final boolean inReview;

    public UploadDO(CrucibleRevision revision, boolean inReview) {
        this.revision = revision;
        this.inReview = inReview;
    }

    public CrucibleRevision getRevision() {
        return revision;
    }

    public boolean isInReview() {
        return inReview;
    }
}
