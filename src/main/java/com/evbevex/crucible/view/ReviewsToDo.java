/*
 * Holds the first few reviews on the current user's to-do list, together with the number of all
 * matching reviews. forCurrentUser applies the effective user's MY_TODO filter definition, gets
 * the matching review ids sorted by due date, and loads at most detailedSize of those reviews.
 * getTotalReviews reports the full id count, which can be larger than the loaded list.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.util.ReviewSort;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ReviewsToDo {
    /**
     * Shared result for users with nothing to do; its list is immutable.
     */
    private static final ReviewsToDo EMPTY = new ReviewsToDo(Collections.<Review>emptyList(), 0);

    private List<Review> reviews;
    private int totalReviews;

    ReviewsToDo(List<Review> reviews, int totalReviews) {
        this.reviews = reviews;
        this.totalReviews = totalReviews;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public static ReviewsToDo forCurrentUser(EffectiveUserProvider effectiveUserProvider, ReviewManager reviewManager, int detailedSize) {
        ReviewFilters reviewFilters = new ReviewFilters(effectiveUserProvider.getEffectiveUser());
        List<Integer> reviewIds = Lists.newArrayList(
                reviewManager.getMatchingReviewIds(reviewFilters.getFilterDefByKey(ReviewFilters.FilterKey.MY_TODO), null, ReviewSort.DUE)
        );

        int reviewsTodoCount = reviewIds.size();
        if (reviewsTodoCount == 0) {
            return EMPTY;
        }

        // Loads no more than the caller asked for. For example, detailedSize 5 with 12 matching
        // ids fetches 5 reviews and records a total of 12.
        int numberToFetch = Math.min(detailedSize, reviewsTodoCount);
        List<Review> reviewsTodo = Lists.newArrayListWithCapacity(numberToFetch);
        Iterator<Review> reviews = reviewManager.getReviewIteratorForIds(reviewIds, numberToFetch);
        // Stops when the iterator runs out or the limit is reached, so the list can be shorter
        // than numberToFetch.
        for (int count = 0; reviews.hasNext() && count < numberToFetch; count++) {
            reviewsTodo.add(reviews.next());
        }

        // The total is the id count, not the size of the list.
        return new ReviewsToDo(Collections.unmodifiableList(reviewsTodo), reviewsTodoCount);
    }

}
