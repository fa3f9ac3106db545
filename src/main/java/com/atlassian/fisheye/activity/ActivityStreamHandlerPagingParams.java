package com.atlassian.fisheye.activity;

import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Paging Parameters for Fisheye's main ActivityStreamHandler
 *
 * Simply holds the next and previous parameters to be used in
 * generating paging links for the current state of the activity view
 */
public class ActivityStreamHandlerPagingParams {

    private static final Pattern PREFKEY = Pattern.compile("^@[\\w\\d]+");

    private final Map<String, String[]> thisPageParams;
    private final Map<String, String[]> prevPageParams;
    private final Map<String, String[]> nextPageParams;
    private final String view;

    /**
     * Create a package with all the infomation needed to let the user navigate through the Activity stream
     *
     * @param prevPageParams any parameters needed for the previous arrow -- do not post process these
     * @param nextPageParams any paramters needed for the next arrow -- do not post process these
     * @param thisPageParams the parameters used to describe the requested stream -- we will post process these to extract the view interation
     * @param view if you already have a view, put it here.  If not, and master isn't right, leave it null
     */
    public ActivityStreamHandlerPagingParams(Map<String, String[]> prevPageParams, Map<String, String[]> nextPageParams, String view, Map<String, String[]> thisPageParams) {
        // The prev and next maps are kept by reference. The removal below edits the caller's maps
        // in place.
        this.prevPageParams = prevPageParams;
        this.nextPageParams = nextPageParams;

        // A null map is replaced so the getters always have one to copy. The removal below still
        // receives the original argument and skips it when null.
        if (thisPageParams == null) {
            this.thisPageParams = new HashMap<String, String[]>();
        } else {
            this.thisPageParams = thisPageParams;
        }

        // A null or empty view falls back to "all".
        if (StringUtil.nullOrEmpty(view)) {
            this.view = "all";
        } else {
            this.view = view;
        }

        // Runs last, so all three maps lose their "@" preference keys before any query string is
        // built.
        removeUserPreferenceParams(thisPageParams, prevPageParams, nextPageParams);
    }

    private void removeUserPreferenceParams(Map<String, String[]> ... paramsArray) {
        for (Map<String, String[]> params : paramsArray) {
            if (params != null) {
                // Keys are collected first and removed afterwards, because removing while
                // iterating keySet would throw ConcurrentModificationException.
                List<String> entriesToRemove = new ArrayList<String>(params.size());
                for (String entry : params.keySet()) {
                    if (PREFKEY.matcher(entry).matches()) {
                        entriesToRemove.add(entry);
                    }
                }
                for (String entry : entriesToRemove) {
                    params.remove(entry);
                }
            }
        }
    }

    private Map<String, String[]> getNonRSSParams() {
        // Works on a copy, so the stored map keeps its RSS entry.
        Map<String, String[]> params = new HashMap<String, String[]>(thisPageParams);
        params.remove("RSS");
        return Collections.unmodifiableMap(params);
    }

    /**
     * Get the query string for the current page, without the RSS parameter.
     * @return the query string for the current page
     */
    public String getThisPageParamsQueryString() {
        return ServletUtils.toQueryString(getNonRSSParams());
    }

    /**
     * Get the query string for the current page, without the RSS parameter.
     * @return the query string for the current page attaching the view parameter onto the query
     */
    public String getThisPageParamsViewQueryString() {
        return toViewQueryString(getNonRSSParams());
    }


    /**
     * @return the query string needed to advance this page to the previous data set
     */
    public String getPrevPageParamsQueryString() {
        return ServletUtils.toQueryString(prevPageParams);
    }

    /**
     * @return the query string needed to advanced this page to the next data set
     */
    public String getNextPageParamsQueryString() {
        return ServletUtils.toQueryString(nextPageParams);
    }

    /**
     * @return the query string for the previous arrow's link attaching the view parameter onto the query
     */
    public String getPrevPageParamsViewQueryString() {
        return toViewQueryString(prevPageParams);
    }

    /**
     * @return the query string for the next arrows link attaching the view parameter onto the query
     */
    public String getNextPageParamsViewQueryString() {
        return toViewQueryString(nextPageParams);
    }


    public String getView() {
        return view;
    }

    /**
     * An empty query gets '?' so view still starts a query. Otherwise '&' appends it. With view
     * "all", an empty map gives "?view=all" and a non-empty query Q gives Q + "&view=all".
     */
    private String toViewQueryString(Map<String, String[]> params) {
        StringBuilder query = new StringBuilder(ServletUtils.toQueryString(params));
        if (query.length() == 0) {
            query.append('?');
        } else {
            query.append('&');
        }
        // The view value is URI-encoded; only the fixed "view" key is not.
        query.append("view").append('=').append(FishEyeURLEncoder.uriEncode(this.view));
        return query.toString();
    }



}
