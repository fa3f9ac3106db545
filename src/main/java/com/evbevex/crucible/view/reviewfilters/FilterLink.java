/*
 * Presents one review filter as a link with an id, title, description and match count. The count
 * is not stored; each getCount call asks the ReviewFilterState given at construction to count
 * reviews for this filter key.
 */
package com.evbevex.crucible.view.reviewfilters;

import com.evbevex.fisheye.util.StringUtil;

public class FilterLink {
    private final ReviewFilters.FilterKey filterKey;
    private final String title;
    private final String description;
    private final ReviewFilterState filterState;


    public FilterLink(ReviewFilterDef filterDef, ReviewFilterState filterState) {
        this.filterKey = filterDef.id;
        this.title = filterDef.filterName;
        this.description = filterDef.filterDescription;
        this.filterState = filterState;
    }

    public int getCount() {
        return filterState.countFilteredReviews(filterKey);
    }

    public String getId() {
        return filterKey.id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        // Falls back to the title when the description is null or empty, so some text is always
        // returned when a title is set.
        if (StringUtil.nullOrEmpty(description)) {
            return title;
        }
        return description;
    }
}
