package com.evbevex.fisheye.web.paging;

import javax.servlet.http.HttpServletRequest;

/**
 * Splits a list of items into pages numbered from 1 and works out the range of items on the
 * current page. A page past the end shows the last page.
 */
public class PagingCalculator {
    public static final int DEFAULT_NUM_PER_PAGE = 30;
    public static final String PAGE_PARAM = "page";

    private final int page;
    private final int numItems;
    private final int numPerPage;

    private PagingCalculator(int page, int numItems, int numPerPage) {
        this.numItems = Math.max(0, numItems);
        this.numPerPage = Math.max(1, numPerPage);
        int numPages = Math.max(1, (this.numItems + this.numPerPage - 1) / this.numPerPage);
        this.page = Math.min(Math.max(1, page), numPages);
    }

    public static PagingCalculator getPagingCalculator(int page, int numItems, int numPerPage) {
        return new PagingCalculator(page, numItems, numPerPage);
    }

    public static PagingCalculator getPagingCalculator(int page, int numItems) {
        return new PagingCalculator(page, numItems, DEFAULT_NUM_PER_PAGE);
    }

    /**
     * Takes the page from the request's "page" parameter; a missing or malformed one means page 1.
     */
    public static PagingCalculator getPagingCalculator(HttpServletRequest req, int numItems) {
        int page = 1;
        String p = req == null ? null : req.getParameter(PAGE_PARAM);
        if (p != null) {
            try {
                page = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                // page 1
            }
        }
        return new PagingCalculator(page, numItems, DEFAULT_NUM_PER_PAGE);
    }

    public int getPage() {
        return page;
    }

    public int getNumItems() {
        return numItems;
    }

    public int getNumPerPage() {
        return numPerPage;
    }

    public int getNumPages() {
        return Math.max(1, (numItems + numPerPage - 1) / numPerPage);
    }

    /** Index of the first item on the current page. */
    public int getCurrentPageStart() {
        return (page - 1) * numPerPage;
    }

    /** Index one past the last item on the current page. */
    public int getCurrentPageEnd() {
        return Math.min(numItems, page * numPerPage);
    }
}
