/*
 * Carries one changeset's data for the review-editing changelog page. The constructor fixes every
 * value and the getters hand them back as given; isAllInReview is the only derived value, worked
 * out from the items list on each call.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.Source;

import java.util.Date;
import java.util.List;

/**
 * A changeset as the changelog page of review editing lists it.
 */
public class ChangeSetDO {
    /**
     * How many of the changeset's file changes touch only metadata (properties), not content.
     */
    public enum MetadataChange {
        NONE,
        SOME,
        ALL
    }

    private final List<ChangeSetItemDO> items;
    /**
     * Passed in apart from items and not checked against items.size(), so the two can differ.
     */
    private final int itemCount;
    private final String id;
    private final String author;
    private final String comment;
    private final Date date;
    private final MetadataChange metadataChange;
    private final boolean fisheyeExplorer;
    private final Source source;
    private final Review review;

    public ChangeSetDO(List<ChangeSetItemDO> items, int itemCount, String id, String author, String comment, Date date,
                       MetadataChange metadataChange, boolean fisheyeExplorer, Source source, Review review) {
        this.items = items;
        this.itemCount = itemCount;
        this.id = id;
        this.author = author;
        this.comment = comment;
        this.date = date;
        this.metadataChange = metadataChange;
        this.fisheyeExplorer = fisheyeExplorer;
        this.source = source;
        this.review = review;
    }

    public List<ChangeSetItemDO> getItems() {
        return items;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public MetadataChange getMetadataChange() {
        return metadataChange;
    }

    public boolean isFisheyeExplorer() {
        return fisheyeExplorer;
    }

    public Source getSource() {
        return source;
    }

    public Review getReview() {
        return review;
    }

    /**
     * @return true when the review holds every listed file revision of the changeset
     */
    public boolean isAllInReview() {
        // Stops at the first item the review does not hold; with three items where the second is
        // missing, it returns false after two checks.
        for (ChangeSetItemDO item : items) {
            if (!item.isInThisReview()) {
                return false;
            }
        }
        // Reached only when every item is held. An empty list still gives false, so a changeset
        // with no listed items never counts as fully in the review.
        return !items.isEmpty();
    }
}
