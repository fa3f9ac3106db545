package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.util.ReviewSort;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Orders reviews by a column of the review list (the sorts of {@link ReviewSort}, as the review
 * index orders them). Column values come from the rows' details, by review id. Equal values are
 * ordered by review id, so no two reviews compare equal in a sorted set.
 */
public abstract class ReviewColumnComparator {
    private final Map<Integer, ? extends RowDetail> details;

    protected ReviewColumnComparator(Map<Integer, ? extends RowDetail> details) {
        this.details = details;
    }

    /**
     * @param sort the column name, any case; unknown or null sorts by due date
     * @param details the row details of the reviews to sort, by review id
     */
    public static ReviewColumnComparator getComparator(String sort, Map<Integer, ? extends RowDetail> details) {
        switch (ReviewSort.forName(sort)) {
            case STATE:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(left.getReview().getState().getName(), right.getReview().getState().getName());
                    }
                };
            case REVIEW:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return 0;
                    }
                };
            case OWNER:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(owner(left.getReview()), owner(right.getReview()));
                    }
                };
            case NAME:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(lower(left.getName()), lower(right.getName()));
                    }
                };
            case FILES:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(left.getFileCount(), right.getFileCount());
                    }
                };
            case COMMENTS:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(left.getReviewCommentCount(), right.getReviewCommentCount());
                    }
                };
            case AGE:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(left.getCreateDate(), right.getCreateDate());
                    }
                };
            case REVIEWERS:
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        return compareValues(left.getCountReviewers(), right.getCountReviewers());
                    }
                };
            case DUE:
            default:
                // then by creation date
                return new ReviewColumnComparator(details) {
                    int compare(RowDetail left, RowDetail right) {
                        int c = compareValues(left.getReview().getDueDate(), right.getReview().getDueDate());
                        return c != 0 ? c : compareValues(left.getCreateDate(), right.getCreateDate());
                    }
                };
        }
    }

    /**
     * Compares two rows by this column.
     */
    abstract int compare(RowDetail left, RowDetail right);

    /**
     * @param order "desc" for descending, anything else for ascending
     */
    public Comparator<Review> getComp(String order) {
        final boolean descending = "desc".equalsIgnoreCase(order);
        return new Comparator<Review>() {
            public int compare(Review left, Review right) {
                int c = ReviewColumnComparator.this.compare(details.get(left.getId()), details.get(right.getId()));
                if (c == 0) {
                    c = left.getId().compareTo(right.getId());
                }
                return descending ? -c : c;
            }
        };
    }

    /**
     * The moderator, or else the author, as the review index takes the owner.
     */
    private static String owner(Review review) {
        User owner = review.getModerator() != null ? review.getModerator() : review.getAuthor();
        return owner == null ? null : owner.getUsername();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * Nulls (no due date, no owner) come last.
     */
    private static <T extends Comparable<T>> int compareValues(T left, T right) {
        if (left == null) {
            return right == null ? 0 : 1;
        }
        return right == null ? -1 : left.compareTo(right);
    }
}
