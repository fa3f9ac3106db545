/*
 * Pages the dashboard's filtered review list. Page counts come from the filter state's result
 * count, and the count given at construction is compared with the paging calculator's item count
 * to report whether some results are hidden.
 */
package com.atlassian.crucible.actions.project;

import com.atlassian.crucible.actions.PagedSearch;
import com.evbevex.crucible.view.ReviewRowDetail;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import java.util.List;

public class ProjectDashboardPagedSearch extends PagedSearch {

    private final ReviewFilterState filterState;
    private final int expectedNumberOfResults;

    public ProjectDashboardPagedSearch(final ReviewFilterState filterState,
            final int expectedNumberOfResults, final int page) {
        this.filterState = filterState;
        this.expectedNumberOfResults = expectedNumberOfResults;
        // The page is set at construction; the dashboard sets it again after clamping it to the
        // page count.
        setPage(page);
    }

    public List<ReviewRowDetail> getFilteredReviewDetails() {
        return filterState.getFilteredReviewDetails(effectiveUserProvider.getEffectivePrincipal(), this);
    }

    @Override
    public boolean getSomeResultsHidden() {
        // With 120 reviews expected and 100 counted by the calculator, this returns true.
        return getPagingCalculator().getNumItems() < expectedNumberOfResults;
    }

    @Override
    public PagingCalculator constructPagingCalculator(final int page) {
        // Paging is based on the filter state's current result count, split into pages of
        // PAGE_LENGTH items.
        return PagingCalculator.getPagingCalculator(page, filterState.getNumberOfResults(), PAGE_LENGTH);
    }
}
