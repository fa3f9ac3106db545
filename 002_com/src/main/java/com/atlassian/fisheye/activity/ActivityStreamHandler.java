package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fecru.applinks.RemoteErrorMessage;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.changeset.ChangeSetDirTreeData;
import com.evbevex.fisheye.web.changeset.ChangeSetPageData;
import com.evbevex.fisheye.web.managed.ForkUtils;
import com.evbevex.fisheye.web.parameterbeans.ChangesetJspParams;
import com.evbevex.fisheye.web.util.ParamUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class that handles the business logic for obtaining a list of activity items, and delegates presentation to an 
 * activitystream.jsp
 */
public class ActivityStreamHandler {
    private static final String EXPAND = "expand";

    public static final int MAX_ITEMS_LIMIT = 10000;

    private final String dispatchTo;

    private final String dispatchRSSTo;

    private final String dispatchAjaxTo;

    private final boolean shouldHandleNoResults;

    private boolean shouldRenderJsp;

    /**
     * These fields are overwritten by each handleActivityStream call, so an instance holds the
     * state of one request at a time.
     */
    private ActivityItemList itemList;

    private ActivityStreamHandlerPagingParams pagingParams;

    private ActivityStreamTabViewParams tabViewParams;

    private boolean expand;

    private ActivitySearchMonitor activitySearchMonitor;

    private final UserManager userManager;

    private RepositoryManager repositoryManager;

    /**
     * Create a new ActivityStreamHandler using the default "/WEB-INF/jsp/activitystream.jsp" view, that will try to do
     * a "No results" handling routine
     * @param userManager
     * @param repositoryManager
     */
    public ActivityStreamHandler(final UserManager userManager, final RepositoryManager repositoryManager, ActivitySearchMonitor activitySearchMonitor) {
        // Uses the default views, redirects on empty results and renders the JSP.
        this(userManager, repositoryManager, "/WEB-INF/jsp/activitystream.jsp", "/WEB-INF/jsp/activityStreamRSS.jsp",
                "/WEB-INF/jsp/activitystreamAjax.jsp", true, true, activitySearchMonitor);
    }

    /**
     * Create a new ActivityStreamHandler using a specified view
     * @param userManager
     * @param repositoryManager
     * @param dispatchTo
     * @param shouldHandleNoResults
     */
    public ActivityStreamHandler(final UserManager userManager, final RepositoryManager repositoryManager, final String dispatchTo,
                                 final String dispatchRSSTo, final String dispatchAjaxTo, final boolean shouldHandleNoResults,
                                 final boolean shouldRenderJsp) {
        // Each handler built this way gets its own new search monitor.
        this(userManager, repositoryManager, dispatchTo, dispatchRSSTo, dispatchAjaxTo, shouldHandleNoResults, shouldRenderJsp,
                new ActivitySearchMonitor());
    }

    /**
     * Create a new ActivityStreamHandler using a specified view and specified activitySearchMonitor
     * @param userManager
     * @param repositoryManager
     * @param dispatchTo
     * @param shouldHandleNoResults
     * @param activitySearchMonitor
     */
    public ActivityStreamHandler(final UserManager userManager, final RepositoryManager repositoryManager, final String dispatchTo,
                                 final String dispatchRSSTo, final String dispatchAjaxTo, final boolean shouldHandleNoResults,
                                 final boolean shouldRenderJsp, ActivitySearchMonitor activitySearchMonitor) {
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.dispatchTo = dispatchTo;
        this.dispatchRSSTo = dispatchRSSTo;
        this.dispatchAjaxTo = dispatchAjaxTo;
        this.shouldHandleNoResults = shouldHandleNoResults;
        this.shouldRenderJsp = shouldRenderJsp;
        this.activitySearchMonitor = activitySearchMonitor;
    }

    /**
     * Handles a request for an activity stream.
     * @param request
     * @param response
     * @param params
     * @throws IOException
     * @throws ServletException
     */
    public void handleActivityStream(final HttpServletRequest request, final HttpServletResponse response,
            final ActivityItemSearchParams params, Principal user, int itemsPerPage, final String view, boolean isShowIdMode)
            throws IOException, ServletException {
        // A missing user is treated as anonymous for every search below.
        if (user == null) user = Principal.Anonymous.ANON;
        // Copied because the servlet parameter map is immutable. This copy is later changed into
        // redirect and paging links.
        final Map<String,String[]> cleanedParams = ServletUtils.copyParameterMap(request.getParameterMap());
        // Paging, direction and view keys are dropped so that each link built from the copy sets
        // its own values.
        stripPagingParams(cleanedParams);
        // A cs parameter switches to the single-changeset page, and the stream search is skipped.
        if (params.getChangeset() != null) {
            renderSingleChangeset(request, response, params.getChangeset(), params, user, cleanedParams);
            return;
        }

        final boolean toFuture = params.getSearchDirection() == ActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE;
        final ActivityItemManager activityItemManager = getActivityManager(params);

        String prevAnchor = request.getParameter("prevPageAnchor");
        String nextAnchor = request.getParameter("nextPageAnchor");
        // Anchor paging has been performed, we want to get all items between the anchor and the edge parameter specified
        // (minDate or maxDate) and then truncate the result list to the appropriate size, depending on the direction.
        if (toFuture && nextAnchor != null) {
            this.itemList = getEnoughItemsForFuture(params, activityItemManager, nextAnchor, user, params.getMaxItems(), activitySearchMonitor);
        } else if (prevAnchor != null) {
            this.itemList = getEnoughItemsForPast(params, activityItemManager, prevAnchor, user, params.getMaxItems(), activitySearchMonitor);
        }
        // We've paged towards the past but hit a jumping point (e.g. we have jumped the navigation tree to a specific
        // commit). Search towards the future from the current point to find the most recent item and perform an anchor
        // paging to get the appropriate items
        else if (nextAnchor == null && request.getParameter("maxDate") != null) {
            ActivityItemSearchParams.Builder paramsForward = ActivityItemSearchParams.Builder.fromParams(params);
            paramsForward
                    .searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE)
                    .minDate(params.getMaxDate())
                    .maxDate(null)
                    .build();
            // nextAnchor is always null in this branch. The one item returned supplies prevAnchor
            // for the past search. If nothing lies after the old maxDate, the plain search below
            // runs instead.
            List<ActivityItem> previtems =
                    getEnoughItemsForFuture(paramsForward.build(), activityItemManager, nextAnchor, user, 1, activitySearchMonitor).getItems();

            if (!previtems.isEmpty()) {
                prevAnchor = previtems.get(0).getOpaqueId();
                this.itemList = getEnoughItemsForPast(params, activityItemManager, prevAnchor, user, params.getMaxItems(), activitySearchMonitor);
            } else {
                this.itemList = activityItemManager.findActivityItems(params, user, activitySearchMonitor);
            }
        } else {
            this.itemList = activityItemManager.findActivityItems(params, user, activitySearchMonitor);
        }

        if (isShowIdMode && params.isRepConstrained()) {
            String showId = request.getParameter("showid");
            if (showId == null)
                showId = request.getParameter("jumptoid");
            final String repName = params.getRepFilter();
            RepositoryHandle repHandle = repositoryManager.getRepository(params.getRepFilter());
            boolean changeSetExists = false;
            try {
                // An unknown repository or one that is not running leaves changeSetExists false.
                // Database errors are logged and treated the same way.
                RepositoryEngine engine = repHandle == null ? null : repHandle.acquireEngine();
                if (engine != null) {
                    changeSetExists = engine.getRevisionCache().existsChangeSet(showId);
                }
            } catch (RepositoryHandle.StateException stEx) {
                // repository is not running, leave changeSetExists = false
            } catch (DbException dbEx) {
                Logs.APP_LOG.error("Error checking for existence of changeset", dbEx);
                // leave changeSetExists = false
            }

            boolean showIdChangeSetPossiblyFiltered = false;
            if (changeSetExists) {
                // A changeset is only reported as possibly filtered when a FishEye-specific filter
                // or a non-root path is active.
                final boolean hasFilter = params.isFESpecific()
                        || !params.getChangelogExplorer().getPath().isRoot();
                final List<ActivityItem> changeSetHolders = itemList.getItems();
                if (changeSetHolders.size() == 0)
                    showIdChangeSetPossiblyFiltered = hasFilter; // Nothing was found, so it may only have been filtered out if a filter is active
                else {
                    // Find the changeset holder we expect to have found
                    final int expectedIndex = params.getSearchDirection() == ActivityItemSearchParams.SearchDirection.TOWARDS_PAST ? 0 : changeSetHolders.size() - 1;
                    // Assumes every item in show-id mode is a ChangeSetHolder; any other item type
                    // throws ClassCastException here. The shown changeset is expected first in a
                    // past search and last otherwise.
                    final ChangeSetHolder changeSetHolder = (ChangeSetHolder) changeSetHolders.get(expectedIndex);
                    // Check the id, accounting for the possibility that we were given a partial revision id
                    showIdChangeSetPossiblyFiltered = hasFilter &&
                            !changeSetHolder.getChangeset().getId().startsWith(showId);
                }
            }

            // A null handle passes false for the slurp flag; otherwise the flag is true while the
            // full slurp is not done.
            request.setAttribute("showChangeSetParams", new ActivityStreamShowChangeSetParams(
                    repName,
                    showId,
                    changeSetExists,
                    repHandle == null ? false : !repHandle.getStatus().isDoneFullSlurp(),
                    showIdChangeSetPossiblyFiltered));

        }

        boolean timedOut = activitySearchMonitor.isSearchTruncated();

        // Plain exceptions are only logged; they are not shown to the user.
        for (Exception e : itemList.getExceptions())
            Logs.APP_LOG.warn("Exception encountered while retrieving activity items: ", e);
        List<CredentialsRequiredMessage> credentialsMessages = new ArrayList<CredentialsRequiredMessage>();
        List<RemoteErrorMessage> remoteMessages = new ArrayList<RemoteErrorMessage>();
        // Credential failures become messages carrying the authorisation URI and are not logged.
        // Every other applink failure is both logged and shown.
        for (Map.Entry<ApplicationLink,Exception> entry : itemList.getApplinkExceptions().entrySet()) {
            Exception e = entry.getValue();

            if (e instanceof CredentialsRequiredException) {
                CredentialsRequiredMessage msg = new CredentialsRequiredMessage(entry.getKey(), e.getMessage(),
                        ((CredentialsRequiredException) e).getAuthorisationURI());
                credentialsMessages.add(msg);
            } else {
                RemoteErrorMessage msg = new RemoteErrorMessage(entry.getKey(), e.getMessage());
                remoteMessages.add(msg);
                Logs.APP_LOG.warn("Exception encountered while retrieving activity items: ", e);
            }
        }
        request.setAttribute("credentialsRequired", credentialsMessages);
        request.setAttribute("remoteErrors", remoteMessages);

        // Handle when we get no results
        if (itemList.getItems().isEmpty() && handleNoResults(request, response, toFuture, cleanedParams, view, params)) {
            return;
        }

        // Always true here: handleNoResults always returns true, so an empty list has already
        // ended the method.
        if (!itemList.getItems().isEmpty()) {
            // Handle paging
            this.pagingParams = handlePaging(request, itemsPerPage, toFuture, itemList, cleanedParams, view,
                                             params, activityItemManager, user, isShowIdMode);
            this.tabViewParams = ActivityStreamTabViewParams.create(request, itemsPerPage, view, params, "true".equals(request.getParameter("RSS")));
            // Put paging params on request
            putPagingParams(request, this.pagingParams, this.tabViewParams);
        }
        // Reaching this line means the list was non-empty, so tabViewParams was set just above.
        if (tabViewParams.isRSS()) {
            request.setAttribute("activityStreamHandler", this);
        }
        expand = PreferenceManager.getPreferences(request).isAlwaysExpandChangesets();
        request.setAttribute("activityItems", itemList.getItems());
        request.setAttribute(EXPAND, expand);

        if (shouldRenderJsp) {
            renderJsp(request, response);
        }
        // Puts back the truncation flag read before paging, so a truncation raised by the
        // later/earlier-activity checks in handlePaging does not outlast this call; only the main
        // item search sets it.
        activitySearchMonitor.setSearchTruncated(timedOut);
    }

    /**
     * This method tries to find the number of items dictated by "actualMax" when this number is larger than the rate
     * at which items are populated in the database. The approach taken is to search in the direction of the edge key
     * parameter specified in params (minDate or maxDate). If we are searching from a certain date to the future, a
     * key parameter must be present within this date range, otherwise we wouldn't be able to validate whether "actualMax"
     * is reached.
     * @param params
     * @param manager
     * @param anchor
     * @param user
     * @param actualMax
     * @return
     */
    static ActivityItemList getEnoughItemsForFuture(ActivityItemSearchParams params, ActivityItemManager manager, String anchor, Principal user, int actualMax, ActivitySearchMonitor activitySearchMonitor) {

        // The search limit starts 15% above the page size and triples on each pass. Example: 30
        // per page gives 35, then 105, 315, 945, 2835 and 8505; the next value, 25515, exceeds
        // 10000 and triggers the single capped search.
        ActivityItemSearchParams.Builder extendedParamBuilder = extendParams(params);
        List<ActivityItem> itemList;
        int lastSize = 0;
        int numSearched = 0;
        boolean sizeChanged;
        // Each pass refetches with the larger limit. The loop stops once enough items lie beyond
        // the anchor, when a bigger limit found no new items, or when the monitor's time budget is
        // spent.
        do {
            ActivityItemSearchParams itemSearchParams = extendedParamBuilder.build();
            // If maxItems (extendedMaxItems) exceeds 10000, just search once with a capped limit
            if (itemSearchParams.getMaxItems() > 10000) {
                extendedParamBuilder.maxItems(Math.min(actualMax, 10000));
                return manager.findActivityItems(extendedParamBuilder.build(), user, activitySearchMonitor);
            }

            // Reversed so the scan can walk from the end of the list toward the front.
            ActivityItemList items = manager.findActivityItems(itemSearchParams, user, activitySearchMonitor).reverse();
            itemList = items.getItems();
            if (itemList.isEmpty()) {
                break;
            }
            // An unchanged size means the store had no more items than on the last pass, so this
            // pass is the last.
            sizeChanged = lastSize != itemList.size();
            // Search the item list for the anchor starting from the index where we left off
            int index = itemList.size() - numSearched;
            // numSearched counts the tail items already checked on earlier passes, and scanning
            // resumes just in front of them. This relies on a larger fetch keeping the same tail.
            for (--index; index >= 0; --index) {
                // With no anchor, the scan stops at the first item whose date differs from
                // minDate, at once if minDate is null. With an anchor, it stops at the matching
                // id. The stop item itself is not kept.
                ActivityItem item = itemList.get(index);
                // Since we specify an anchor in the direction of the edge key (minDate or maxDate), we need to make
                // sure that if both an anchor and edge key are specified, we stop at the first item found
                if ((anchor == null && !item.getDate().equals(params.getMinDate())) || (anchor != null && item.getOpaqueId().equals(anchor))) break;
                // Update the amount of items searched
                numSearched = itemList.size() - index;
            }
            lastSize = itemList.size();
            // Only the items before the stop point are kept. If the anchor was never met, nothing
            // is kept and the next pass widens the search.
            if (index >= 0) {
                itemList = itemList.subList(0, index);
            } else {
                itemList = Collections.<ActivityItem>emptyList();
            }
            // Increase the maxItems threshold by 3 times on next iteration
            extendedParamBuilder.maxItems(3 * itemSearchParams.getMaxItems());
        } while (itemList.size() < actualMax && sizeChanged && !activitySearchMonitor.isTimeExceeded());

        // Keeps the actualMax items nearest the anchor, which sit at the end of the list.
        if (itemList.size() > actualMax) {
            itemList = itemList.subList(itemList.size() - actualMax, itemList.size());
        }
        return new ActivityItemList(itemList);
    }

    private static ActivityItemSearchParams.Builder extendParams(ActivityItemSearchParams params) {
        ActivityItemSearchParams.Builder extendedParamBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        // Extend max items to search for by a fraction of the initial max items
        int extendedMaxItems = (int) Math.ceil(params.getMaxItems() * 1.15);
        // Rounded up, e.g. 30 becomes 35, leaving room for items on the near side of the anchor.
        extendedParamBuilder.maxItems(extendedMaxItems);
        return extendedParamBuilder;
    }
    
    /**
     * This method tries to find "actualMax" number of items displayed in the changelog when this number is very
     * large (relative to our "estimate" that populates in the database). This method searches from the edge key
     * specified in the search parameters (minDate or maxDate) to the past, until the "actualMax" number of items is reached
     * an anchor is found (nextPageAnchor or prevPageAnchor)
     * @param anchor
     * @param actualMax
     * @return
     */
    static ActivityItemList getEnoughItemsForPast(ActivityItemSearchParams params, ActivityItemManager manager, String anchor, Principal user, int actualMax, ActivitySearchMonitor activitySearchMonitor) {
        ActivityItemSearchParams.Builder extendedParamBuilder = extendParams(params);
        List<ActivityItem> itemList;
        int lastSize = 0;
        int searchStart = 0;
        boolean sizeChanged;
        do {
            ActivityItemSearchParams itemSearchParams = extendedParamBuilder.build();
            // If maxItems (extendedMaxItems) exceeds 10000, just search once with a capped limit
            if (itemSearchParams.getMaxItems() > 10000) {
                extendedParamBuilder.maxItems(Math.min(actualMax, 10000));
                return manager.findActivityItems(extendedParamBuilder.build(), user, activitySearchMonitor);
            }

            ActivityItemList items = manager.findActivityItems(itemSearchParams, user, activitySearchMonitor);
            itemList = items.getItems();
            if (itemList.isEmpty()) {
                break;
            }
            sizeChanged = lastSize != itemList.size();
            // searchStart counts the head items already checked on earlier passes. This relies on
            // a larger fetch keeping the same head.
            int index = searchStart;
            for (; index < itemList.size(); ++index) {
                // The stop rules match the future search, and the stop item is again not kept.
                ActivityItem item = itemList.get(index);
                // Since we specify an anchor in the direction of the edge key (minDate or maxDate), we need to make
                // sure that if both an anchor and edge key are specified, we stop at the first item found
                if ((anchor == null && !item.getDate().equals(params.getMinDate())) || (anchor != null && item.getOpaqueId().equals(anchor))) break;
                searchStart = index + 1;
            }
            lastSize = itemList.size();
            // Only the items after the anchor are kept. No match means nothing is kept on this
            // pass.
            if (index < itemList.size()) {
                itemList = itemList.subList(index + 1, itemList.size());
            } else {
                itemList = Collections.<ActivityItem>emptyList();
            }
            // Increase the maxItems threshold by 3 times on next iteration
            extendedParamBuilder.maxItems(3 * itemSearchParams.getMaxItems());
        } while (itemList.size() < actualMax && sizeChanged && !activitySearchMonitor.isTimeExceeded());

        // Keeps the actualMax items nearest the anchor, at the front of the list.
        if (itemList.size() > actualMax) {
            itemList = itemList.subList(0, actualMax);
        }
        return new ActivityItemList(itemList);
    }

    private ActivityItemManager getActivityManager(ActivityItemSearchParams params) {
        // The "star" parameter selects the downstream manager bean instead of the default one.
        return SpringContext.getComponent(ActivityItemManager.class, params.isDownStream() ? "starDownStreamActivityItemManager" : "defaultActivityItemManager");
    }

    // flatten these out so we can pass them each time.
    public static ActivityItemSearchParams constructGeneralSearchParams(final HttpServletRequest request, int itemsPerPage, TimeZone tz, String view) {

        final ActivityItemSearchParams.Builder paramBuilder = new ActivityItemSearchParams.Builder();

        // If the view specified is "all", or if the view is not specified, include all activity items by default. If
        // the view has been explicitly specified, include only those relevant items.
        if (view == null || view.equals("all")) {
            paramBuilder.includeFisheye().includeCrucible();
            if (FishEyeSysProps.JIRA_ACTIVITY_ENABLED) {
                paramBuilder.includeExternals();
            }
        } else {
            if (view.equals("fe")) {
                paramBuilder.includeFisheye();
            } else if (view.equals("cru")) {
                paramBuilder.includeCrucible();
            } else if (FishEyeSysProps.JIRA_ACTIVITY_ENABLED && view.equals("jira")) {
                paramBuilder.includeExternals();
            // a user may still have a stored JIRA activity view while JIRA activity is disabled in system settings,
            // so fall back to commits and reviews
            } else {
                // Reached for any view other than fe or cru, not only for a stored jira view.
                Logs.APP_LOG.debug("Activity stream accessed with JIRA activity cookie, but JIRA activity is disabled globally. Defaulting to Commits and Review activity");
                paramBuilder.includeFisheye().includeCrucible();
            }
        }

        final String searchDirectionName = request.getParameter("direction");
        final String th = request.getParameter("star");
        // Only the presence of star matters; any value turns on downstream.
        if (th != null) {
            paramBuilder.downstream();
        }
        // Any direction other than "future", including none, searches toward the past.
        if ("future".equals(searchDirectionName)) {
            paramBuilder.searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE);
        } else {
            paramBuilder.searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_PAST);
        }

        // Note minDate and maxDate are mutually exclusive. E.g. if minDate is provided, maxDate should not be.
        final Long minDate = ServletUtils.parseLongFromRequest("minDate", request);
        // minDate wins: maxDate is read only when minDate is absent.
        if (minDate != null) {
            paramBuilder.minDate(new Date(minDate));
        } else {
            final Long maxDate = ServletUtils.parseLongFromRequest("maxDate", request);
            if (maxDate != null) {
                paramBuilder.maxDate(new Date(maxDate));
            }
        }
        paramBuilder.timeZone(tz);
        paramBuilder.maxItems(itemsPerPage);
        return paramBuilder.build();
    }

    public static ActivityItemSearchParams constructSearchParams(final HttpServletRequest request, int itemsPerPage, TimeZone tz, String view) {
        final ActivityItemSearchParams.Builder paramBuilder = ActivityItemSearchParams.Builder.fromParams(constructGeneralSearchParams(request, itemsPerPage, tz, view));

        final FishEyePathInfo pi = new FishEyePathInfo(request);
        // p and repname form a hierarchy of state. Eventually this needs to work like the browser page where the
        // path info is hoisted up higher and we also take parameters.
        String repname = request.getParameter("repname");
        if (repname == null) {
            repname = pi.getRepname();
        }

        String p = request.getParameter("p");
        // Path info in the URL overrides the p parameter, and p is used only together with a
        // repository name.
        if (pi.isEmpty()) {
            if (p != null && !StringUtil.nullOrEmpty(repname)) {
                paramBuilder.path(repname, new Path(p));
            }
        } else {
            paramBuilder.path(pi.getRepname(), pi.getLocalPath());
        }

        // Include the user's own activity in the downstream stream if preferred
        if (PreferenceManager.getPreferences(request).isIncludeUserOnHome()) {
            paramBuilder.includeUserInDownStream();
        }

        // grab username constraint if we have one
        final String userName = request.getParameter("username");
        if (!StringUtil.nullOrEmpty(userName)) {
            paramBuilder.user(userName);
        }

        final String committer = request.getParameter("committer");
        // A committer filter needs a repository name and is ignored without one.
        if (!StringUtil.nullOrEmpty(committer) && !StringUtil.nullOrEmpty(repname)) {
            paramBuilder.anyCommitter(repname, committer);
        }

        // Project
        final String projectKey = request.getParameter("project");
        if (!StringUtil.nullOrEmpty(projectKey)) {
            paramBuilder.crossRepositoryConstraint(ProjectUtil.generateRepositoryConstraint(projectKey));
        }

        // ChangeSet
        final String csid = request.getParameter("cs");
        if (!StringUtil.nullOrEmpty(csid)) {
            // The form "//rep/csid" names its own repository: splitting "//repo/abc" on "/" gives
            // "", "", "repo", "abc". Other forms need repname and are ignored without it.
            if (csid.matches("//[^/]+/[^/]+")) {
                String[] s = csid.split("/");
                paramBuilder.changeset(s[2], s[3]);
            } else {
                if (!StringUtil.nullOrEmpty(repname)) {
                    paramBuilder.changeset(repname, csid);
                }
            }
        }

        // Act on a command string, if there is one. The Command string is used to communicate a date restriction.
        return fromCommandString(paramBuilder, pi);
    }

    public static ActivityItemSearchParams fromCommandString(ActivityItemSearchParams.Builder paramBuilder, FishEyePathInfo pi) {
        final ActivityItemSearchParams current = paramBuilder.build();
        final WaybackSpec wb = WaybackSpec.fromCommandString(pi.getCommandString());

        // With no command string, the params built so far are returned unchanged.
        if (pi.getCommandString() == null) {
            return paramBuilder.build();
        }

        // Path info supplies the repository only when nothing has constrained it yet.
        if (!current.isRepConstrained()) {
            paramBuilder.path(pi.getRepname(), pi.getLocalPath());
        }

        if (wb != null) {
            paramBuilder.setWbFilter(wb);
            final String startDate = wb.getStartDateStr();
            if (!StringUtil.nullOrEmpty(startDate)) {
                // The raw date string is stored even when it fails to parse.
                paramBuilder.minDateString(startDate);
                final long now = System.currentTimeMillis();
                final TimeZone tz = AppConfig.getsConfig().getTimezone();
                final Long startTime = DateHelper.parseDate(startDate, now, tz);
                // A parsed start date only narrows the range: it replaces minDate when none is set
                // or when it is later.
                if (startTime != null && current.getMinDate() == null) {
                    paramBuilder.minDate(new Date(startTime));
                } else if (startTime != null && startTime > current.getMinDate().getTime()) {
                    paramBuilder.minDate(new Date(startTime));
                }
            }
            String endDate = wb.getEndDateStr();
            // Without an end date, the spec's single date serves as the upper bound.
            if (StringUtil.nullOrEmpty(endDate)) {
                endDate = wb.getDateStr();
            }
            if (!StringUtil.nullOrEmpty(endDate)) {
                paramBuilder.maxDateString(endDate);
                final long now = System.currentTimeMillis();
                final TimeZone tz = AppConfig.getsConfig().getTimezone();
                final Long endTime = DateHelper.parseDate(endDate, now, tz);
                // A parsed end date replaces maxDate only when none is set or when it is earlier.
                if (endTime != null && current.getMaxDate() == null) {
                    paramBuilder.maxDate(new Date(endTime));
                } else if (endTime != null && endTime < current.getMaxDate().getTime()) {
                    paramBuilder.maxDate(new Date(endTime));
                }
            }
        }
        return paramBuilder.build();
    }

    /**
     * Always returns true, either after rendering an empty page or after redirecting. An empty
     * past search redirects to a future search from the same minDate, and an empty future search
     * redirects with redirect=false, which then renders the empty page, so at most two redirects
     * happen in a row.
     */
    private boolean handleNoResults(final HttpServletRequest request, final HttpServletResponse response, boolean toFuture,
            final Map<String,String[]> cleanedParams, final String view, final ActivityItemSearchParams itemParams)
            throws ServletException, IOException {
        // This branch renders an empty page with both latest and earliest set to true.
        if ("false".equals(request.getParameter("redirect")) // don't redirect
                || !shouldHandleNoResults) {
            request.setAttribute("activityItems", Collections.emptyList());
            pagingParams = new ActivityStreamHandlerPagingParams(true, true, Collections.<String, String[]>emptyMap(),
                    Collections.<String, String[]>emptyMap(), view, (Map<String, String[]>)request.getAttribute("pagingParams"));
            tabViewParams = ActivityStreamTabViewParams.create(request, itemParams.getMaxItems(), view, itemParams,
                    "true".equals(request.getParameter("RSS")));
            if (tabViewParams.isRSS()) {
                request.setAttribute("activityStreamHandler", this);
            }

            putPagingParams(request, pagingParams, tabViewParams);

            if (shouldRenderJsp) {
                renderJsp(request, response);
            }
            return true;
        }

        if (toFuture) {
            // show the user the tip if they went too far.
            cleanedParams.put("redirect", new String[]{"false"});
            cleanedParams.put("view", new String[]{view});

            response.sendRedirect(request.getContextPath() + "/changelog" + ServletUtils.toQueryString(cleanedParams));
            return true;
        }

        // Keep minDate param and switch to future search
        final Long rMinDate = ServletUtils.parseLongFromRequest("minDate", request);
        if (rMinDate != null) {
            cleanedParams.put("minDate", new String[] { rMinDate.toString() });
        }
        cleanedParams.put("direction", new String[]{"future"});
        cleanedParams.put("view", new String[]{view});

        response.sendRedirect(request.getContextPath() + "/changelog" + ServletUtils.toQueryString(cleanedParams));
        return true;
    }

    private ActivityStreamHandlerPagingParams handlePaging(final HttpServletRequest request, int itemsPerPage, boolean toFuture, ActivityItemList itemList, final Map<String,String[]> cleanedParams,
                                                           final String view, ActivityItemSearchParams params, ActivityItemManager manager, Principal user, boolean isShowIdMode ) {
        boolean pageNotFull = itemList.getItems().size() < itemsPerPage;
        // The page size is carried in every link built below.
        cleanedParams.put("max", new String[]{String.valueOf(itemsPerPage)});
        // figure out prevPageParams and nextPageParams based on the mode we are using
        Map<String, String[]> thisPageParams = ServletUtils.copyParameterMap(cleanedParams);
        // Puts back the stripped paging keys from the request, so the current page can be rebuilt
        // as it is.
        addParamIfExists(request, "minDate", thisPageParams);
        addParamIfExists(request, "direction", thisPageParams);
        addParamIfExists(request, "maxDate", thisPageParams);
        addParamIfExists(request, "nextPageAnchor", thisPageParams);
        addParamIfExists(request, "prevPageAnchor", thisPageParams);

        // Items run newest first. The previous, older page starts at the last item's date and id,
        // and the next, newer page starts at the first item's.
        Map<String, String[]> prevPageParams = ServletUtils.copyParameterMap(cleanedParams),
                nextPageParams = ServletUtils.copyParameterMap(cleanedParams);

        // Build prev page params
        prevPageParams.put("maxDate", new String[]{String.valueOf(itemList.lastItem().getDate().getTime())});
        prevPageParams.put("prevPageAnchor", new String[]{itemList.lastItem().getOpaqueId()});

        // Build next page params
        nextPageParams.put("minDate", new String[]{String.valueOf(itemList.firstItem().getDate().getTime())});
        nextPageParams.put("direction", new String[]{"future"});
        nextPageParams.put("nextPageAnchor", new String[]{itemList.firstItem().getOpaqueId()});

        // Figure out if we aren't looking at early history => prev button enabled.
        ActivityItemSearchParams latestParams  = params;
        ActivityItemSearchParams earliestParams  = params;
        if (isShowIdMode) {
            // If we jumped to any point in the list (i.e. show in context of files), the next page starts at the
            // previous page's maxDate, not it's minDate.
            thisPageParams.put("maxDate", new String[]{String.valueOf(itemList.firstItem().getDate().getTime())});

            // If we are using the 'in-context of files' stuff then subtly different items will be shown, so things
            // like 'current view restricted to stream constraints' will be adjusted to be a wider range.
            latestParams = ActivityItemSearchParams.Builder.fromParams(params).changelogExplorer(null).maxDate(new Date()).build();
            // The earliest check starts from the epoch and the latest check ends at the current
            // time; both drop the explorer constraint.
            earliestParams = ActivityItemSearchParams.Builder.fromParams(params).changelogExplorer(null).minDate(new Date(0)).build();
        }

        // If the max has been exceeded, retrieving the next page could be completely different, so disable the earliest and
        // latest navigation controls.
        final boolean isDefaultSearch = !toFuture
                && !thisPageParams.containsKey("nextPageAnchor") && !thisPageParams.containsKey("prevPageAnchor")
                && !thisPageParams.containsKey("minDate") && !thisPageParams.containsKey("maxDate");

        boolean latest = isDefaultSearch; // latest always true on the default search
        // Skips the later/earlier lookups once the search was truncated or timed out. In that case
        // latest stays isDefaultSearch and earliest stays false.
        if (!(activitySearchMonitor.isSearchTruncated() || activitySearchMonitor.isTimeExceeded())) {
            // Short-circuits: hasLaterActivity runs only when the page is neither a short future
            // page nor the default search.
            latest = (pageNotFull && toFuture)
                    || isDefaultSearch
                    || !manager.hasLaterActivity(itemList.firstItem(), latestParams, user, activitySearchMonitor);
            // Cancel early if a search timed out in the above hasLaterActivity check
            if (activitySearchMonitor.isSearchTruncated()) {
                latest = false;
            }
        }

        boolean earliest = false;
        if (!(activitySearchMonitor.isSearchTruncated() || activitySearchMonitor.isTimeExceeded())) {
            earliest = (pageNotFull && !toFuture)
                    || !manager.hasEarlierActivity(itemList.lastItem(), earliestParams, user, activitySearchMonitor);
            // Cancel early if a search timed out in the above hasEarlierActivity check
            if (activitySearchMonitor.isSearchTruncated()) {
                earliest = false;
            }
        }

        return new ActivityStreamHandlerPagingParams(latest, earliest, prevPageParams, nextPageParams, view, thisPageParams);
    }

    private void addParamIfExists(HttpServletRequest request, String name, Map<String, String[]> params) {
        String param = request.getParameter(name);
        if (param != null) {
            params.put(name, new String[]{param});
        }
    }

    /**
     * adds pagingParams to the request scope
     */
    private void putPagingParams(final HttpServletRequest request, final ActivityStreamHandlerPagingParams params, final ActivityStreamTabViewParams tabParams) {
        request.setAttribute("pagingParams", params);
        request.setAttribute("tabParams", tabParams);
    }

    /**
     * Dispatches to the JSP specified by dispatchTo, performing a forward
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void renderJsp(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Ajax takes precedence over RSS when both flags are "true".
        if ("true".equals(request.getParameter("activityAjax"))) {
            request.getRequestDispatcher(dispatchAjaxTo).forward(request, response);
        } else if ("true".equals(request.getParameter("RSS"))) {
            request.getRequestDispatcher(dispatchRSSTo).forward(request, response);
        } else {
            request.getRequestDispatcher(dispatchTo).forward(request, response);
        }
    }

    private void stripPagingParams(final Map<String,String[]> params) {
        params.remove("max");
        params.remove("cs");
        params.remove("max");
        params.remove("minDate");
        params.remove("maxDate");
        params.remove("prevPageAnchor");
        params.remove("nextPageAnchor");
        params.remove("direction");
        params.remove("redirect");
        params.remove("view");
        params.remove("type");
        params.remove("showid");
    }

    /**
     * Generates a ChangeSetJspParams object and dispatches to changeset.jsp to render the view
     * @param request
     * @param response
     * @param csRef
     * @param params
     * @throws IOException
     * @throws ServletException
     */
    private void renderSingleChangeset(final HttpServletRequest request, final HttpServletResponse response,
            final ActivityItemSearchParams.ChangeSetRef csRef,
            final ActivityItemSearchParams params,
            final Principal user,
            final Map<String,String[]> cleanedParams)
            throws IOException, ServletException {
        final RepositoryHandle rep = AppConfig.getsConfig().getRepositoryManager().getRepository(csRef.getRepName());
        if (rep == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final RevisionCache revCache;
        ChangeSet cs;
        try {
            final RepositoryEngine eng = rep.acquireEngine();
            revCache = eng.getRevisionCache();
            cs = revCache.getChangeSet(csRef.getCsid());
        } catch (RepositoryHandle.StateException e) {
            // A repository that is not running gets its own error response instead of the
            // changeset view.
            ServletUtils.sendRepositoryNotRunning(request, response, rep);
            return;
        }
        final ChangesetJspParams jspParams = new ChangesetJspParams(csRef.getRepName(),
                ForkUtils.resolveForkParent(rep.getCfg()), PreferenceManager.getPreferences(request), csRef, userManager.getUserFor(user));

        // An unknown id is retried as a partial id. Exactly one match is used as the changeset;
        // several matches are listed instead.
        if (cs == null) {
            // Lookup all changesets we could possibly be looking for
            final List<String> partialIds = revCache.findSimilarPartialChangeSetIds(csRef.getCsid());
            if (!partialIds.isEmpty()) {
                jspParams.setPartialMatch(true);
                final List<ChangeSet> partialChangesets = new ArrayList<ChangeSet>(partialIds.size());
                for (String id : partialIds) {
                    partialChangesets.add(revCache.getChangeSet(id));
                }
                if (partialChangesets.size() == 1) { // if there is exactly 1 match, we have "matched" it
                    cs = partialChangesets.get(0);
                } else {
                    jspParams.setPartialChangeSetMatches(partialChangesets);
                }
            }
        }

        // It may have been resolved into an existing changeset
        if (cs != null) {
            // Attach changeset IDs with the same SCM revision
            List<String> similarIds = revCache.getSimilarChangeSetIds(cs.getId());
            if (similarIds.size() > 1) { // There will always be at least one match (itself)
                jspParams.setSimilarChangeSetIds(similarIds);
            }

            // find the next and prev changesets so we can show the "ChangeSet Filmstrip"
            jspParams.setNextChangeSet(revCache.getNextChangeSet(cs));
            jspParams.setPreviousChangeSet(revCache.getPreviousChangeSet(cs));

            final String defaultBranch = revCache.getDefaultBranch();
            // A single path constraint becomes the context path; otherwise the root is used.
            final ChangeSetHolder.Context c = new ChangeSetHolder.Context(new WaybackSpec(), revCache.isCaseSensitive(),
                    5, params.getPaths().size() == 1 ? (Path) params.getPaths().get(0) : new Path("/"),
                    revCache.getRepositoryName(), revCache.getRepositoryType(), defaultBranch);
            jspParams.setChangeset(new ChangeSetHolder(
                    cs, c, rep.getCfg().isSupportsBranchFilter()));
            jspParams.setWbSpec(c.getWbSpec());

            try {
                final ChangeSetPageData cspd = new ChangeSetPageData(
                            new WaybackSpec(),
                            cs,
                            request.getParameter("revPagePath"), // which file to jump to in new diff
                            getParameterWithDefault(request, "pageNum", 1),
                            getParameterWithDefault(request, "index", 0),
                            20, // uber default
                            revCache);
                request.setAttribute("changesetPage", cspd);
                request.setAttribute("directoryTree", new ChangeSetDirTreeData("", null, cs, cspd));
            } catch (DbException e) {
                // DbException leaves this method wrapped as an unchecked RuntimeException.
                throw new RuntimeException("Error getting changeset data", e);
            }
        }

        final boolean isPathConstrained = params.getPaths().size() == 1;
        jspParams.setPathConstrained(isPathConstrained);
        jspParams.setFpath(isPathConstrained ? new Path(revCache.getRepositoryName(), (Path) params.getPaths().get(0)) : new Path());
        jspParams.setPath(isPathConstrained ? (Path) params.getPaths().get(0) : new Path());

        // Reconstruct query string from parameters so we can pass that to the template and include them if we
        // generate links. This doesn't address the problem of changing the parameters though...
        jspParams.setStreamQueryString(ServletUtils.toQueryString(cleanedParams));
        request.setAttribute("p", jspParams);

        // forward to changeset.jsp
        if (shouldRenderJsp) {
            // nochangeset.jsp is used only when neither a changeset nor any partial match was
            // found.
            if (cs == null && (jspParams.getPartialChangeSetMatches() == null || jspParams.getPartialChangeSetMatches().size() == 0)) {
                request.getRequestDispatcher("/WEB-INF/jsp/nochangeset.jsp").forward(request, response);
            } else {
                request.getRequestDispatcher("/WEB-INF/jsp/changeset.jsp").forward(request, response);
            }
        }
    }

    private int getParameterWithDefault(final HttpServletRequest request, final String name, final int defaultValue) {
        return ParamUtils.parseInt(request.getParameter(name), defaultValue);
    }

    private ChangeSetHolder findPrev(final ActivityItemSearchParams params, final Principal user, final ChangeSet cs) {
        final ActivityItemSearchParams.Builder prevCs;
        // Only FishEye items, 5 per search, bounded above by the changeset's date.
        prevCs = ActivityItemSearchParams.Builder.fromParams(params)
                                                 .searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_PAST)
                                                 .minDate(null).excludeCrucible().excludeExternals().includeFisheye()
                                                 .maxDate(cs.getDateValue()).maxItems(5);
        return searchFromChangeset(prevCs, user, cs, false);
    }

    private ChangeSetHolder findNext(final ActivityItemSearchParams params, final Principal user, final ChangeSet cs) {
        final ActivityItemSearchParams.Builder nextCs;
        // Only FishEye items, 5 per search, bounded below by the changeset's date.
        nextCs = ActivityItemSearchParams.Builder.fromParams(params)
                                            .searchDirection(ActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE)
                                            .minDate(cs.getDateValue()).maxDate(null).excludeCrucible().excludeExternals().includeFisheye().maxItems(5);
        return searchFromChangeset(nextCs, user, cs, true);
    }

    /**
     * Walks outward from cs search by search and returns the first changeset item beyond it, or
     * null when results run out.
     */
    private ChangeSetHolder searchFromChangeset (ActivityItemSearchParams.Builder builder, Principal user, ChangeSet cs, boolean toFuture) {
        ActivityItemManager manager = getActivityManager(builder.build());
        List<ActivityItem> list;
        ActivityItem identicalResultsSentinel = null;
        int maxLoops = 10000, loopCount = 0;
        boolean pastCurrentItem = false;
        do {
            // Bounds the number of searches; past the limit, the miss is logged and null is
            // returned.
            if (loopCount++ > 10000) {
                // log fatal error
                Logs.APP_LOG.error("Performed 10000 searches without finding changeset " + (toFuture ? "after ": "before ") + cs.getId() + " - returning null.");
                return null;
            }
            ActivityItemSearchParams params = builder.build();
            // Copied into a LinkedList because items are removed while iterating.
            list = Lists.newLinkedList(manager.findActivityItems(params, user, activitySearchMonitor).getItems());
            // Fewer items than requested means the store has nothing more in this direction.
            boolean outOfItems = list.size() < params.getMaxItems();
            boolean found = false;
            if (!list.isEmpty()) {
                ActivityItem lastElement = list.get(list.size() - 1);
                // Seeing the same last item twice means the window did not move, so the next
                // search asks for 5 more items.
                if (identicalResultsSentinel != null
                        && identicalResultsSentinel.getOpaqueId().equals(lastElement.getOpaqueId())) {
                    // The same last element was found twice, add 5 to max items and search again, we may not
                    // have captured enough context at this point
                    builder.maxItems(builder.build().getMaxItems() + 5);
                } else {
                    identicalResultsSentinel = lastElement;
                }
            }
            if (toFuture) {
                // Reversed so that items run outward from cs in both directions.
                Collections.reverse(list);
            }
            for (Iterator<ActivityItem> it = list.iterator(); it.hasNext(); ) {
                ActivityItem item = it.next();
                // Non-changeset items are dropped and never count as a result.
                if (!"changeset".equals(item.getType())) {
                    it.remove();
                    continue;
                }

                // Every changeset up to and including cs is dropped, and the date bound moves to
                // it so the next search starts there.
                if (!pastCurrentItem) { // not past the current item
                    it.remove();
                    // Prevent an infinite loop
                    if (toFuture) {
                        builder.minDate(item.getDate());
                    } else {
                        builder.maxDate(item.getDate());
                    }
                } else { // past current item
                    found = true;
                }
                // Set after the item is handled, so cs itself is dropped and only changesets after
                // it are kept.
                pastCurrentItem = pastCurrentItem || ((ChangeSetHolder)item).getChangeset().getId().equals(cs.getId());
            }
            // Nothing was found beyond cs and there are no more items to fetch.
            if (!found && outOfItems) {
                return null;
            }
        } while (list.isEmpty());
        // Reached only when a pass kept an item; the first one left is the nearest changeset
        // beyond cs.
        return (ChangeSetHolder)list.get(0);
    }

    public ActivityStreamHandlerPagingParams getPagingParams() {
        return pagingParams;
    }

    public ActivityItemList getItemList() {
        return itemList;
    }

    public ActivityStreamTabViewParams getTabViewParams() {
        return tabViewParams;
    }

    public boolean isExpand() {
        return expand;
    }
}
