/*
 * Builds the FilterLink lists for the review filter groups and reports which group holds the
 * currently selected filter. Each getter asks a ReviewFilters instance, created once from the
 * filter state's project, for a definition by key, then wraps it with the shared filterState in a
 * new FilterLink. Nothing is cached, so every call rebuilds the definitions and links. The Inbox,
 * Outbox and Archive keys expand into their child definitions, while the snippet and everyone
 * groups are fixed key lists.
 */
package com.evbevex.crucible.view.reviewfilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReviewFilterTree {
    private final ReviewFilterState filterState;
    private final ReviewFilters reviewFilters;

    public ReviewFilterTree(final ReviewFilterState filterState) {
        this.filterState = filterState;
        this.reviewFilters = new ReviewFilters(filterState.getProject());
    }

    public FilterLink getInboxFilter() {
        return filterLinkForKey(ReviewFilters.FilterKey.INBOX);
    }

    public List<FilterLink> getInboxFilterLinks() {
        return childFilterLinks(ReviewFilters.FilterKey.INBOX);
    }

    public FilterLink getOutboxFilter() {
        return filterLinkForKey(ReviewFilters.FilterKey.OUTBOX);
    }

    public List<FilterLink> getOutboxFilterLinks() {
        return childFilterLinks(ReviewFilters.FilterKey.OUTBOX);
    }

    public FilterLink getArchiveFilter() {
        return filterLinkForKey(ReviewFilters.FilterKey.ARCHIVE);
    }

    public List<FilterLink> getArchiveFilterLinks() {
        return childFilterLinks(ReviewFilters.FilterKey.ARCHIVE);
    }

    public List<FilterLink> getMySnippetFilterLinks() {
        return Arrays.asList(
                filterLinkForKey(ReviewFilters.FilterKey.MY_OPEN_SNIPPETS),
                filterLinkForKey(ReviewFilters.FilterKey.MY_SNIPPETS)
        );
    }

    public List<FilterLink> getEveryonesFilterLinks() {
        return Arrays.asList(
                filterLinkForKey(ReviewFilters.FilterKey.ALL_OPEN_REVIEWS),
                filterLinkForKey(ReviewFilters.FilterKey.ALL_CLOSED_REVIEWS),
                filterLinkForKey(ReviewFilters.FilterKey.ALL_REVIEWS)
        );
    }

    public List<FilterLink> getEveryonesSnippetFilterLinks() {
        return Arrays.asList(
                filterLinkForKey(ReviewFilters.FilterKey.ALL_OPEN_SNIPPETS),
                filterLinkForKey(ReviewFilters.FilterKey.ALL_SNIPPETS)
        );
    }

    /**
     * Gathers the Inbox and Outbox parents, their children and the user's two snippet links, then
     * checks whether any of them has the current filter's id. Archive and its children are not in
     * this set, so an archived filter gives false here.
     */
    public boolean isMyFilter() {
        Set<FilterLink> filters = new HashSet<FilterLink>();
        filters.add(getInboxFilter());
        filters.add(getOutboxFilter());
        filters.addAll(getInboxFilterLinks());
        filters.addAll(getOutboxFilterLinks());
        filters.addAll(getMySnippetFilterLinks());
        return isCurrentFilterInList(filters);
    }

    public boolean isEveryonesFilter() {
        Set<FilterLink> filters = new HashSet<FilterLink>(getEveryonesFilterLinks());
        filters.addAll(getEveryonesSnippetFilterLinks());

        return isCurrentFilterInList(filters);
    }

    /**
     * Returns the string id of the selected FilterKey, e.g. INBOX gives "inbox", or null when the
     * state holds no filter.
     */
    public String getCurrentFilter() {
        final ReviewFilters.FilterKey filter = filterState.getFilter();

        if (filter == null) {
            return null;
        }

        return filter.id;
    }

    private FilterLink filterLinkForKey(ReviewFilters.FilterKey key) {
        ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(key);
        return filterLinkForDef(filterDef);
    }

    private FilterLink filterLinkForDef(ReviewFilterDef filterDef) {
        return new FilterLink(filterDef, filterState);
    }

    /**
     * Called here only with INBOX, OUTBOX and ARCHIVE, which ReviewFilters builds from child
     * definitions. A parent that does not report itself a container throws
     * IllegalArgumentException rather than yielding an empty list.
     */
    private List<FilterLink> childFilterLinks(ReviewFilters.FilterKey parentFilter) {
        ReviewFilterDef filterDef = reviewFilters.getFilterDefByKey(parentFilter);
        if (!filterDef.isContainer()) {
            throw new IllegalArgumentException("The filter " + parentFilter + " is not a container filter");
        }

        List<FilterLink> filters = new ArrayList<FilterLink>();
        for (ReviewFilterDef filter : filterDef.getFilters()) {
            filters.add(filterLinkForDef(filter));
        }
        return filters;
    }

    /**
     * Matches by id string rather than by FilterLink equality, and reads getCurrentFilter again
     * for each element. When the current filter is null, equals returns false for every link, so
     * the result is false.
     */
    private boolean isCurrentFilterInList(Collection<FilterLink> filters) {
        for (FilterLink filter : filters) {
            if (filter.getId().equals(getCurrentFilter())) {
                return true;
            }
        }
        return false;
    }
}
