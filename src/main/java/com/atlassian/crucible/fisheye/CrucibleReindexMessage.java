package com.atlassian.crucible.fisheye;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * A queued request to update a repository's index of which reviews hold a file revision; the
 * repository's indexer processes and deletes these messages.
 */
public class CrucibleReindexMessage {
    private Integer id;
    private Integer reviewId;
    private CrucibleRevision fileRevision;

    public CrucibleReindexMessage() {
    }

    public CrucibleReindexMessage(Integer reviewId, CrucibleRevision fileRevision) {
        this.reviewId = reviewId;
        this.fileRevision = fileRevision;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public CrucibleRevision getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision(CrucibleRevision fileRevision) {
        this.fileRevision = fileRevision;
    }
}
