/*
 * Holds one review filter's criteria as public mutable fields: allowed states, author, moderator,
 * creator and reviewer users, completion flags, project and review type. It can also group child
 * definitions, which the containing definition reaches through getFilters. isSingleReviewType
 * walks that tree to see whether every level shares one review type.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;

import java.util.Arrays;
import java.util.List;

public class ReviewFilterDef {
    public final ReviewFilters.FilterKey id;

    public String[] state;
    public User author;
    public User moderator;
    public User creator;
    public User reviewer;
    public Boolean complete;
    public Boolean allReviewersComplete;
    public String filterName;
    public String filterDescription;
    public Project project;
    public Review.ReviewType reviewType;
    public boolean orRoles = false; //filters default to AND roles

    /**
     * Child definitions; stays null when the key-only constructor is used, and is a fixed-size
     * list view over the varargs array otherwise.
     */
    private List<ReviewFilterDef> filters;

    public ReviewFilterDef(ReviewFilters.FilterKey key) {
        id = key;
    }

    public ReviewFilterDef(ReviewFilters.FilterKey key, ReviewFilterDef... reviewFilters) {
        id = key;
        filters = Arrays.asList(reviewFilters);
    }

    public String toString() {
        return "ReviewFilterDef{" +
                "id=" + id +
                ", state=" + (state == null ? null : Arrays.asList(state)) +
                ", author=" + author +
                ", moderator=" + moderator +
                ", creator=" + creator +
                ", reviewer=" + reviewer +
                ", complete=" + complete +
                ", allReviewersComplete=" + allReviewersComplete +
                ", filterName='" + filterName + '\'' +
                ", filterDescription='" + filterDescription + '\'' +
                ", project=" + project +
                ", orRoles=" + orRoles +
                ", reviewType=" + reviewType +
                '}';
    }

    /**
     * A leaf always returns true, even when reviewType is null; a container returns true only if
     * its own reviewType is non-null and each child has the same type and is itself single-typed,
     * so a container of type X with children X and Y gives false.
     */
    public boolean isSingleReviewType() {
        boolean b = true;
        if (this.isContainer()) {
            for (ReviewFilterDef reviewFilterDef : filters) {
                // The &= keeps visiting the remaining children after a mismatch, but the result
                // cannot turn back to true.
                b &= (reviewType != null && reviewType.equals(reviewFilterDef.reviewType) && reviewFilterDef.isSingleReviewType());
            }
        }
        return b;
    }

    /**
     * Passing no child filters gives an empty list, so such a definition is treated as a leaf.
     */
    public boolean isContainer() {
        return filters != null && filters.size() > 0;
    }

    public List<ReviewFilterDef> getFilters() {
        return filters;
    }
}
