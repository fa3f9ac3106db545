/*
 * Runs a free-text review search and serves one page of results as row details. Matching reviews
 * are fetched once per action and put into a TreeSet ordered by the chosen column and direction. A
 * map from review id to RowDetail is cached alongside them. Paging walks the ids of the sorted set
 * and looks up each id's detail. Sort column and order come from request parameters, then from
 * values in the HTTP session, then default to "due" ascending. The values used are written back to
 * the session.
 */
package com.atlassian.crucible.actions;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.util.ReviewSearchTerms;
import com.evbevex.crucible.view.ReviewColumnComparator;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.paging.PagingCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class SearchAction extends PagedSearch {

    private LinkedHashMap<Integer, RowDetail> reviewDetails = null;
    private SortedSet<Review> filteredReviews = null;
    private HttpSession httpSes;
    private String sort;
    private String order;
    /**
     * Session attribute keys under which the last sort column and order are kept between searches.
     */
    private String SORT ="com.atlassian.crucible.actions.SearchAction.sort";
    private String REVERSE ="com.atlassian.crucible.actions.SearchAction.ReviewQueryAction.reverse";

    /**
     * Computed once per action: sort settings must be synced before the comparator is built, and
     * the details map is filled from the unsorted search result before sorting. An empty or null
     * query gives an empty set and does not touch the session.
     */
    private SortedSet<Review> getFilteredReviews() {

        if (filteredReviews == null) {
            if (!StringUtil.nullOrEmpty(query)) {

                ReviewSearchTerms terms = new ReviewSearchTerms(query);
                List<Review> reviews = new LinkedList<Review>(reviewManager.searchReviewForTerms(
                        effectiveUserProvider.getEffectivePrincipal(), terms.getAllTerms(), "review", null, null, null));

                syncOrderingWithSession();

                // sort out the details of the review
                filteredReviews = new TreeSet<Review>(ReviewColumnComparator.getComparator(sort, getReviewDetailsMap(reviews)).getComp(order));
                // add the reviews
                filteredReviews.addAll(reviews);

            } else {
                filteredReviews = new TreeSet<Review>();
            }
        }
        return filteredReviews;
    }

    private List<Integer> getFilteredReviewIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Review review : getFilteredReviews()) ids.add(review.getId());
        return ids;
    }

    public HttpSession getHttpSession() {
        if (httpSes == null) {
            // HttpServletRequest.getSession() with no argument creates a session if none exists.
            httpSes = getRequest().getSession();
        }
        return httpSes;
    }


    /**
     * A request parameter wins over the session value, which wins over the default. Whatever is
     * chosen is stored back, so the next search without parameters reuses it.
     */
    private void syncOrderingWithSession() {
        HttpSession httpSession = getHttpSession();
        if (sort == null) {
            if (httpSession.getAttribute(SORT) == null) {
                setSort("due");
            } else {
                setSort((String) httpSession.getAttribute(SORT));
            }
        }
        if (order == null){
            if (httpSession.getAttribute(REVERSE) == null){
                setOrder("asc");
            } else {
                setOrder((String) httpSession.getAttribute(REVERSE));
            }
        }
        httpSession.setAttribute(SORT,sort);
        httpSession.setAttribute(REVERSE,order);
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * Returns the details for positions getStart() to getEnd() of the sorted id list, so the page
     * bounds from PagedSearch must lie within the list size.
     */
    public List getFilteredReviewDetails() throws Exception {

        LinkedHashMap<Integer, RowDetail> reviewDetails = getReviewDetailsMap();
        ArrayList<RowDetail> details = new ArrayList<RowDetail>();
        List<Integer> reviewIds = getFilteredReviewIds();
        if (reviewIds != null && !reviewIds.isEmpty() ) {
            int end = getEnd();
            for (int i = getStart(); i < end; i++) {
                Integer id = reviewIds.get(i);
                details.add(reviewDetails.get(id));
            }
        }
        return details;
    }

    public Iterator<RowDetail> getReviewDetails() {
        return getReviewDetailsMap().values().iterator();
    }

    private LinkedHashMap<Integer, RowDetail> getReviewDetailsMap() {
        return getReviewDetailsMap(getFilteredReviews());
    }

    
    /**
     * The map is built only on the first call and later calls return it unchanged, whatever
     * collection they pass.
     */
    private LinkedHashMap<Integer, RowDetail> getReviewDetailsMap(Collection<Review> reviews) {
        if (reviewDetails == null) {
            reviewDetails = new LinkedHashMap<Integer, RowDetail>();
            for (Review review : reviews) {
                reviewDetails.put(review.getId(), new RowDetail(review));
            }
        }
        return reviewDetails;
    }




    @Override
    public PagingCalculator constructPagingCalculator(int page) {
        // The page count is based on the number of filtered reviews, which runs the search if it
        // has not run yet.
        return PagingCalculator.getPagingCalculator(page, (getFilteredReviewIds() == null) ? 0 : getFilteredReviewIds().size(), PAGE_LENGTH);
    }
}
