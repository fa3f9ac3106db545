/*
 * Base for paged search actions. A subclass builds the PagingCalculator for the requested page.
 * The calculator is created on first use and then cached, so setPage only takes effect if it runs
 * before the first getPagingCalculator call. getEnd and getNumberOfPages fold a short remainder,
 * up to a tenth of a page, into the last page instead of starting a new one. getSearchParams
 * rebuilds the request's other parameters for paging links.
 */
package com.atlassian.crucible.actions;

import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.util.Collections;

/**
 * Abstract superclass for search
 */
public abstract class PagedSearch extends BaseAction {
    protected static final int PAGE_LENGTH = 50;
    /**
     * With 50 items per page, this allows 50 * 10 / 100 = 5 extra items on the last page.
     */
    protected static final int MAX_PAGE_EXTEND_PERCENT = 10;

    // Search parameters from URL
    protected String filterParams;
    protected String query;

    private PagingCalculator pages;
    private int page = 1;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query.trim();
    }

    /**
     * Reads the pages field directly, so it may only run after getPagingCalculator has built it;
     * getEnd and getNumberOfPages both make that call first.
     */
    private int getMaxPageExtend() {
        return pages.getNumPerPage() * MAX_PAGE_EXTEND_PERCENT / 100;
    }

    // Rebuilds the request parameters, except "page", as an escaped query string
    public String getSearchParams() {
        // Built once per action and then cached. Only the first value of a repeated parameter is
        // kept, since that is what getParameter returns.
        if (filterParams == null) {
            StringBuilder paramBuilder = new StringBuilder();
            String sep = "";
            for (String name : Collections.list(getRequest().getParameterNames())) {
                if (!name.equals("page")) {
                    paramBuilder.append(sep);
                    paramBuilder.append(ExpressionUtil.escapeString(name));
                    paramBuilder.append("=");
                    paramBuilder.append(ExpressionUtil.escapeString(getRequest().getParameter(name)));
                    sep = "&";
                }
            }
            filterParams = paramBuilder.toString();
        }

        return filterParams;
    }

    public String getFilterParams() {
        return "X";
    }

    public int getStart() { 
        return getPagingCalculator().getCurrentPageStart();
    }

    public int getEnd() {
        int end = getPagingCalculator().getCurrentPageEnd();
        int n = getPagingCalculator().getNumItems();
        // With 53 items and a page end of 50, 50 + 5 > 53, so the last 3 items join this page and
        // end becomes 53.
        if (end + getMaxPageExtend() > n) {
            end = n;
        }
        return end;
    }

    public int getNumberOfPages() {
        int n = getPagingCalculator().getNumItems();
        int d = getMaxPageExtend();
        // Subtracting the allowance keeps a small overflow on the last page. 53 items give (53 -
        // 5) / 50 + 1 = 1 page, and 56 give 2. With 5 or fewer items n is left as is, and 0 items
        // still give 1.
        if (n > d) {
            n -= d;
        }
        return (n/getPagingCalculator().getNumPerPage()) + 1;
    }

    public boolean getSomeResultsHidden() {
        return false;
    }

    public void setPage(int page) {
        // Zero or negative page numbers become 1.
        this.page = Math.max(1,page);
    }

    public abstract PagingCalculator constructPagingCalculator(int pageNumber);

    public PagingCalculator getPagingCalculator() {
        if (pages == null) pages = constructPagingCalculator(page);
        return pages;
    }
}
