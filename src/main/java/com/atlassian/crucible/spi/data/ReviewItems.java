package com.atlassian.crucible.spi.data;

import java.util.List;

/**
 * The items (files) of a review.
 */
public class ReviewItems {
    public final List<ReviewItemData> reviewItem;

    public ReviewItems(List<ReviewItemData> reviewItem) {
        this.reviewItem = reviewItem;
    }
}
