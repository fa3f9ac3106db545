package com.atlassian.fisheye.activity;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.JiraServerUtil;
import com.evbevex.fisheye.web.FishEyePathInfo;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds what the activity stream tab view needs: the RSS flag, the feed URL and two flags fixed at
 * creation. Jira and Crucible availability are read from global config on every call, so they are
 * never cached here.
 */
public class ActivityStreamTabViewParams {
    private boolean RSS = false;
    private String RSSFeedUrl = "";
    private boolean enableJiraTab;
    private final boolean includeUser;

    /**
     * Factory method to create this object from actual request and params
     *
     * @param request       the HTTP servlet request
     * @param itemsPerPage  the number of items per page
     * @param view          the view of the source change item
     * @param params        the search params
     * @param rss           whether this is RSS call or not
     * @return a new instance
     * @throws ServletException if there is an error
     */
    public static ActivityStreamTabViewParams create(HttpServletRequest request, int itemsPerPage, String view, ActivityItemSearchParams params, boolean rss) throws ServletException {
        // enableJiraTab comes from whether the search applies to externals. isShowJiraTab instead
        // reports whether Jira activity is available at all.
        ActivityStreamTabViewParams tabViewParams = new ActivityStreamTabViewParams(params.isApplicableForExternals(), params.includeUserInDownstream());
        tabViewParams.setRSS(rss);
        tabViewParams.setRSSFeedUrl(createFeedUrl(request, itemsPerPage, params, view));
        return tabViewParams;
    }

    private static String createFeedUrl(HttpServletRequest request, int itemsPerPage, ActivityItemSearchParams params, String view) throws ServletException {
        try {
            // On a forwarded request this attribute keeps the servlet path the client asked for.
            // getServletPath would give the forward target, so it is only the fallback.
            String servletPath = (String) request.getAttribute("javax.servlet.forward.servlet_path");
            if (servletPath == null)
                servletPath = request.getServletPath();
            String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();

            String baseurl = servletPath + pathInfo;

            FishEyePathInfo pi = null;
            // For a single-repository changelog the base is replaced by "/changelog", and the
            // request path info is parsed so the builder can append the repository and path.
            if (params.getChangelogExplorer() != null) {
                // we are looking at single repos, so lets setup the
                // proper FishEye path info.
                pi = new FishEyePathInfo(pathInfo);
                baseurl = "/changelog";
            }
            final RssFeedUrlBuilder builder = new RssFeedUrlBuilder(
                    request,
                    baseurl);
            builder.addRssQueryParameters(request.getParameterMap());
            builder.setMaxItems(itemsPerPage);
            builder.setPathInfo(pi);
            builder.setView(view);


            return builder.build().toString();
        } catch (DbException e) {
            // Callers only see ServletException, so database errors from building the feed URL are
            // wrapped.
            throw new ServletException(e);
        }
    }

    private ActivityStreamTabViewParams(boolean enableJiraTab, boolean includeUser) {
        this.enableJiraTab = enableJiraTab;
        this.includeUser = includeUser;
    }

    public boolean isRSS() {
        return RSS;
    }

    public boolean isShowJiraTab() {
        return isJiraOn();
    }

    public boolean isEnableJiraTab() {
        return enableJiraTab;
    }

    public void setRSS(boolean RSS) {
        this.RSS = RSS;
    }

    public String getRSSFeedUrl() {
        return RSSFeedUrl;
    }

    public void setRSSFeedUrl(String RSSFeedUrl) {
        this.RSSFeedUrl = RSSFeedUrl;
    }

    public boolean isAllOn() {
        return isJiraOn() || isCrucibleOn();
    }

    public boolean isJiraOn() {
        return JiraServerUtil.isJiraActivityAvailable();
    }

    public boolean isCrucibleOn() {
        return AppConfig.isCrucible();
    }

    public boolean isIncludeUser() {
        return includeUser;
    }

    public String getFocusTab() {
        // The tab is "all" when either Jira or Crucible is on, otherwise "fe".
        return isAllOn() ? "all" : "fe";
    }
}
