package com.evbevex.crucible.model;

/**
 * A perma id a review has had. A review keeps its old ones when its project key changes; a number
 * is taken (saved without a review) before the review it goes to is saved.
 */
public class ReviewPermaId {
    private Integer id;
    private Review review;
    private PermaIdKey permaIdKey;

    public ReviewPermaId() {
    }

    public ReviewPermaId(Review review, String projKey, int number) {
        this.review = review;
        this.permaIdKey = new PermaIdKey(projKey, number);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public PermaIdKey getPermaIdKey() {
        return permaIdKey;
    }

    public void setPermaIdKey(PermaIdKey permaIdKey) {
        this.permaIdKey = permaIdKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReviewPermaId)) return false;
        PermaIdKey other = ((ReviewPermaId) o).getPermaIdKey();
        return permaIdKey != null && permaIdKey.equals(other);
    }

    @Override
    public int hashCode() {
        return permaIdKey == null ? 0 : permaIdKey.hashCode();
    }

    /**
     * @return the perma id, e.g. "CR-42"
     */
    public String toString() {
        return String.valueOf(permaIdKey);
    }
}
