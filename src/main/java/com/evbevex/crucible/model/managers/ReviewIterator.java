/*
 * Walks a copied id list with a cursor (position) and a queue (fetched) of loaded reviews. hasNext
 * refills the queue by asking the ReviewManager for the next prefetchSize ids at a time and drops
 * null entries. It keeps fetching until a review is found or the ids run out, and next takes
 * reviews from the head of the queue.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Review;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the reviews of a list of ids in that order, loading them a batch at a time. Ids of
 * reviews that no longer exist are passed over.
 */
public class ReviewIterator implements Iterator<Review> {
    private static final int DEFAULT_PREFETCH_SIZE = 50;

    private final List<Integer> ids;
    private final ReviewManager reviewManager;
    private final int prefetchSize;
    private int position = 0;
    private final LinkedList<Review> fetched = new LinkedList<Review>();

    public ReviewIterator(Iterable<Integer> ids, ReviewManager reviewManager) {
        this(ids, reviewManager, DEFAULT_PREFETCH_SIZE);
    }

    public ReviewIterator(Iterable<Integer> ids, ReviewManager reviewManager, int prefetchSize) {
        this.ids = new ArrayList<Integer>();
        for (Integer id : ids) {
            this.ids.add(id);
        }
        this.reviewManager = reviewManager;
        // The size is clamped to at least 1. With 0 or less, end would equal position and hasNext
        // would loop forever without advancing.
        this.prefetchSize = Math.max(1, prefetchSize);
    }

    /**
     * Passes over the next n ids without loading them.
     */
    public void skip(int n) {
        // Already-loaded reviews are dropped first, and only the remainder advances the cursor,
        // capped at the list size. For example, with 3 fetched, skip(5) drops those 3 and moves
        // position by 2.
        while (n > 0 && !fetched.isEmpty()) {
            fetched.removeFirst();
            n--;
        }
        position = Math.min(ids.size(), position + n);
    }

    public boolean hasNext() {
        while (fetched.isEmpty() && position < ids.size()) {
            int end = Math.min(ids.size(), position + prefetchSize);
            for (Review review : reviewManager.getReviewsOrderedByIds(ids.subList(position, end))) {
                if (review != null) {
                    fetched.add(review);
                }
            }
            position = end;
        }
        return !fetched.isEmpty();
    }

    public Review next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return fetched.removeFirst();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
