package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.model.Review;

/**
 * Stores a review's type (Review.ReviewType) as its database id.
 */
public class ReviewTypeUserType extends IntegerKeyUserType {
    public Class returnedClass() {
        return Review.ReviewType.class;
    }

    protected Object fromKey(int id) {
        return Review.ReviewType.byId(id);
    }

    protected int toKey(Object value) {
        return ((Review.ReviewType) value).getId();
    }
}
