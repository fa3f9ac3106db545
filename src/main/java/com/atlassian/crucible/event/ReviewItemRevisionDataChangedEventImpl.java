/*
 * Builds the event in two steps. The constructor fixes the review and the actioner, then callers
 * hand over model revisions, which the given SPIUtils converts to SPI data at once and appends to
 * the added or removed list. Each call appends, so passing the same revisions twice lists them
 * twice, and the lists start empty.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemRevisionData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.evbevex.crucible.model.FRXRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Revisions were added to or removed from the items of a review. The revisions are collected
 * before the event is published, converted to their SPI data.
 */
public class ReviewItemRevisionDataChangedEventImpl extends ReviewEventImpl {
    /**
     * Kept for the add methods, which convert each revision when it is added rather than when it
     * is read.
     */
    private final SPIUtils spiUtils;
    private final List<ReviewItemRevisionData> addedRevisions = new ArrayList<ReviewItemRevisionData>();
    private final List<ReviewItemRevisionData> removedRevisions = new ArrayList<ReviewItemRevisionData>();

    public ReviewItemRevisionDataChangedEventImpl(PermId<ReviewData> reviewId, UserData actioner, SPIUtils spiUtils) {
        super(reviewId, actioner);
        this.spiUtils = spiUtils;
    }

    /**
     * Converts in the collection's iteration order and keeps that order in the list; an empty
     * collection adds nothing.
     */
    public void addAddedRevisions(Collection<FRXRevision> revisions) {
        for (FRXRevision revision : revisions) {
            addedRevisions.add(spiUtils.createRevisionData(revision));
        }
    }

    public void addRemovedRevisions(Collection<FRXRevision> revisions) {
        for (FRXRevision revision : revisions) {
            removedRevisions.add(spiUtils.createRevisionData(revision));
        }
    }

    /**
     * Returns the list itself, not a copy, so a change made by a caller shows up in the event.
     */
    public List<ReviewItemRevisionData> getAddedRevisions() {
        return addedRevisions;
    }

    public List<ReviewItemRevisionData> getRemovedRevisions() {
        return removedRevisions;
    }
}
