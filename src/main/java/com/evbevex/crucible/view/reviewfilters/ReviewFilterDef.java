/*
 * Holds the criteria of one review filter as public fields that callers set directly, keyed by a
 * FilterKey. Built with child definitions, it becomes a container, which isContainer and
 * isSingleReviewType inspect. It is Serializable and is stored as an HTTP session attribute by
 * ReviewFilterState.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ReviewFilterDef implements Serializable {
    /**
     * Key
     */
    public final ReviewFilters.FilterKey id;

    public String[] state;
    public User author;
    public User moderator;
    public User creator;
    public User reviewer;
    public Boolean complete;

    // Indicates that every (active and completed) reviewer has completed the review
    public Boolean allReviewersComplete;

    // Indicates if there are reviews where the moderator is not the same person as the author
    public Boolean moderatorIsNotAuthor;

    public String filterName;
    public String filterDescription;

    public Project project;
    public boolean orRoles = false;
    public Review.ReviewType reviewType;
    public long fromDate;
    public long toDate;

    /**
     * Child definitions. This is null when the key-only constructor is used.
     */
    private List<ReviewFilterDef> filters;

    public ReviewFilterDef(ReviewFilters.FilterKey id) {
        this.id = id;
    }

    public ReviewFilterDef(ReviewFilters.FilterKey id, ReviewFilterDef... filters) {
        this.id = id;
        // An empty varargs call gives an empty list, and isContainer treats that the same as no
        // children.
        this.filters = Arrays.asList(filters);
    }

    @Override
    public String toString() {
        return "ReviewFilterDef{" +
                "id=" + id +
                ", state=" + ((state == null) ? null : Arrays.asList(state)) +
                ", author=" + author +
                ", moderator=" + moderator +
                ", creator=" + creator +
                ", reviewer=" + reviewer +
                ", complete=" + complete +
                ", allReviewersComplete=" + allReviewersComplete +
                ", moderatorIsNotAuthor=" + moderatorIsNotAuthor +
                ", filterName='" + filterName + '\'' +
                ", filterDescription='" + filterDescription + '\'' +
                ", project=" + project +
                ", orRoles=" + orRoles +
                ", reviewType=" + reviewType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                '}';
    }

    /**
     * A leaf always counts as a single type, even when reviewType is null. A container passes only
     * if its own reviewType is non-null and every child has an equal type and is itself
     * single-type, checked recursively. Example: a container of type T with one child of type T
     * and one child with a null type gives false.
     */
    public boolean isSingleReviewType() {
        boolean result = true;
        if (isContainer()) {
            for (ReviewFilterDef filter : filters) {
                // &= does not short-circuit, so every child is checked even after a false result.
                result &= reviewType != null && reviewType.equals(filter.reviewType) && filter.isSingleReviewType();
            }
        }
        return result;
    }

    public boolean isContainer() {
        // True only when there is at least one child.
        return filters != null && filters.size() > 0;
    }

    public List<ReviewFilterDef> getFilters() {
        return filters;
    }
}
