package com.atlassian.fisheye.activity;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fecru.applinks.RemoteErrorMessage;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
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
 * This class is a handler for dealing with all the functionality of the activity stream page
 */
public class ActivityStreamHandler
{
    private static final String EXPAND = "expand";
    // upper bound on the number of items requested by a single extended search
    public static final int MAX_ITEMS_LIMIT = 10000;

    // The JSP that we want to dispatch too if we choose to, at the end of the servlet
    private final String dispatchTo;
    private final String dispatchRSSTo;
    private final String dispatchAjaxTo;
    /**
     * When false, an empty result is always rendered and never redirected.
     */
    private final boolean shouldHandleNoResults;
    private boolean shouldRenderJsp;

    // The stuff that we want available to the JSP to render
    private ActivityItemList itemList;
    /**
     * Set during handleActivityStream and read through the getters. RSS pages get the handler
     * itself as a request attribute.
     */
    private ActivityStreamHandlerPagingParams pagingParams;
    private ActivityStreamTabViewParams tabViewParams;
    private boolean expand;
    private ActivitySearchMonitor activitySearchMonitor;

    private final UserManager userManager;
    private RepositoryManager repositoryManager;
    private CommitterUserMappingManager commmitterUserMappingManager;

    public ActivityStreamHandler(UserManager userManager, RepositoryManager repositoryManager,
                                 ActivitySearchMonitor activitySearchMonitor, CommitterUserMappingManager commmitterUserMappingManager)
    {
        // The default JSPs, with no-result redirects and JSP rendering both on.
        this(userManager, repositoryManager, "/WEB-INF/jsp/activitystream.jsp", "/WEB-INF/jsp/activityStreamRSS.jsp",
                "/WEB-INF/jsp/activitystreamAjax.jsp", true, true, activitySearchMonitor, commmitterUserMappingManager);
    }

    public ActivityStreamHandler(UserManager userManager, RepositoryManager repositoryManager,
                                 String dispatchTo, String dispatchRSSTo, String dispatchAjaxTo, boolean shouldHandleNoResults,
                                 boolean shouldRenderJsp, CommitterUserMappingManager commmitterUserMappingManager)
    {
        // Uses a fresh search monitor for this handler.
        this(userManager, repositoryManager, dispatchTo, dispatchRSSTo, dispatchAjaxTo, shouldHandleNoResults, shouldRenderJsp, new ActivitySearchMonitor(), commmitterUserMappingManager);
    }

    public ActivityStreamHandler(UserManager userManager, RepositoryManager repositoryManager,
                                 String dispatchTo, String dispatchRSSTo, String dispatchAjaxTo, boolean shouldHandleNoResults,
                                 boolean shouldRenderJsp, ActivitySearchMonitor activitySearchMonitor, CommitterUserMappingManager commmitterUserMappingManager)
    {
        this.userManager = userManager;
        this.repositoryManager = repositoryManager;
        this.dispatchTo = dispatchTo;
        this.dispatchRSSTo = dispatchRSSTo;
        this.dispatchAjaxTo = dispatchAjaxTo;
        this.shouldHandleNoResults = shouldHandleNoResults;
        this.shouldRenderJsp = shouldRenderJsp;
        this.activitySearchMonitor = activitySearchMonitor;
        this.commmitterUserMappingManager = commmitterUserMappingManager;
    }

    /**
     * Finds the activity items for the given search params and renders them, or a single changeset if the
     * params name one.
     *
     * @param isShowIdMode whether the "showid" changeset should be looked up in the selected repository
     */
    public void handleActivityStream(HttpServletRequest request, HttpServletResponse response, ActivityItemSearchParams params, Principal user, int itemsPerPage,
                                     String view, boolean isShowIdMode) throws IOException, ServletException
    {
        // This handler will only work if there is a user object, so if user is null we use the anonymous one
        if (user == null)
        {
            // The anonymous principal stands in for a missing user, so every search below has one.
            user = Principal.Anonymous.ANON;
        }

        // strip the paging params from the request params before building any links
        Map<String, String[]> cleanedParams = ServletUtils.copyParameterMap(request.getParameterMap());
        // Paging, direction and changeset keys are removed before any link is built, so each link
        // sets exactly the ones it needs.
        stripPagingParams(cleanedParams);

        // A changeset named by the "cs" parameter switches to the single changeset page. No stream
        // search runs.
        if (params.getChangeset() != null)
        {
            renderSingleChangeset(request, response, params.getChangeset(), params, user, cleanedParams);
            return;
        }

        boolean toFuture = params.getSearchDirection() == SearchSortOrder.TOWARDS_FUTURE;
        ActivityItemManager activityItemManager = getActivityManager(params);

        String prevAnchor = request.getParameter("prevPageAnchor");
        String nextAnchor = request.getParameter("nextPageAnchor");

        // A max of 0 skips searching. The empty list then goes through handleNoResults like any
        // empty result.
        if (params.getMaxItems() == 0)
        {
            itemList = new ActivityItemList(new ArrayList<ActivityItem>());
        }
        else if (toFuture && nextAnchor != null)
        {
            // The anchor branches are checked in this order. A future search with a next anchor
            // wins over a previous anchor, and a bare maxDate is used only when there is no anchor
            // at all.
            itemList = getEnoughItemsForFuture(params, activityItemManager, nextAnchor, user, params.getMaxItems(), activitySearchMonitor);
        }
        else if (prevAnchor != null)
        {
            // search back in time from the previous page anchor
            itemList = getEnoughItemsForPast(params, activityItemManager, prevAnchor, user, params.getMaxItems(), activitySearchMonitor);
        }
        else if (nextAnchor == null && request.getParameter("maxDate") != null)
        {
            /*
                A maxDate without an anchor: several items may share the same date, so first search forwards
                from maxDate to find an anchor, then search backwards from that anchor.
            */
            ActivityItemSearchParams.Builder paramsForward = ActivityItemSearchParams.Builder.fromParams(params);
            paramsForward
                    .searchDirection(SearchSortOrder.TOWARDS_FUTURE)
                    .minDate(params.getMaxDate())
                    .maxDate(null)
                    .build();

            // The forward search runs with a null anchor and a max of 1. It stops at the first
            // item whose date differs from the original maxDate, so items sharing maxDate do not
            // decide the anchor.
            List<ActivityItem> previtems = getEnoughItemsForFuture(paramsForward.build(), activityItemManager, nextAnchor, user, 1, activitySearchMonitor).getItems();
            if (!previtems.isEmpty())
            {
                // the item found becomes the anchor to search backwards from
                prevAnchor = previtems.get(0).getOpaqueId();
                // The found item's opaque id becomes the anchor for a normal backward search, just
                // like a previous-page link.
                itemList = getEnoughItemsForPast(params, activityItemManager, prevAnchor, user, params.getMaxItems(), activitySearchMonitor);
            }
            else
            {
                // no anchor found, fall back to a plain search
                itemList = activityItemManager.findActivityItems(params, user, activitySearchMonitor);
            }
        }
        else
        {
            itemList = activityItemManager.findActivityItems(params, user, activitySearchMonitor);
        }

        if (isShowIdMode)
        {
            if (params.isRepConstrained()) // ensure there is repository constraint
            {
                String showId = request.getParameter("showid");
                if (showId == null)
                {
                    // fall back to the deprecated jumptoid param
                    showId = request.getParameter("jumptoid");
                }

                String repName = params.getRepFilter();
                RepositoryHandle repHandle = repositoryManager.getRepository(params.getRepFilter());
                boolean changeSetExists = false;
                try
                {
                    // A missing repository or a missing engine leaves changeSetExists false.
                    RepositoryEngine engine = repHandle == null ? null : repHandle.acquireEngine();
                    if (engine != null)
                    {
                        changeSetExists = engine.getRevisionCache().existsChangeSet(showId);
                    }
                }
                catch (RepositoryHandle.StateException e)
                {
                    // ignored - repository is not in running state
                }
                catch (DbException e)
                {
                    Logs.APP_LOG.error("Error checking for existence of changeset", e);
                }

                boolean showIdChangeSetPossiblyFiltered = false;
                if (changeSetExists)
                {

                    // Only a fisheye-specific search or a non-root path can hide the changeset.
                    // Without one, an absent changeset is not reported as filtered.
                    boolean hasFilter = params.isFESpecific() || !params.getChangelogExplorer().getPath().isRoot();

                    // try to see if the change set might have been filtered out due to username/path/branch filtering
                    // NOTE: this is not a 100% reliable way to detect filtering
                    List<ActivityItem> changeSetHolders = itemList.getItems();
                    if (changeSetHolders.size() == 0)
                    {
                        // the change set exists but no items were found, assume it has been filtered out
                        showIdChangeSetPossiblyFiltered = hasFilter;
                    }
                    else
                    {
                        // The changeset being shown is expected at the head for past searches and
                        // at the tail otherwise. startsWith allows showId to be a shortened id.
                        int expectedIndex =
                                params.getSearchDirection() == SearchSortOrder.TOWARDS_PAST ? 0 : changeSetHolders.size() - 1;
                        ChangeSetHolder changeSetHolder = (ChangeSetHolder) changeSetHolders.get(expectedIndex);
                        // This is a heuristic, as noted above. A filter combined with a different
                        // changeset at the expected position is taken as possible filtering.
                        showIdChangeSetPossiblyFiltered =
                                hasFilter && !changeSetHolder.getChangeset().getId().startsWith(showId);
                    }
                }

                request.setAttribute("showChangeSetParams", new ActivityStreamShowChangeSetParams(repName,
                        showId,
                        changeSetExists,
                        repHandle != null && !repHandle.getStatus().isInitialCrucibleIndexingComplete(),
                        showIdChangeSetPossiblyFiltered));
            }
        }

        // The truncation flag from the item search is recorded here and written back after
        // rendering. Whatever runs in between cannot change the value the monitor ends with.
        boolean timedOut = activitySearchMonitor.isSearchTruncated();

        for (Exception e : itemList.getExceptions())
        {
            Logs.APP_LOG.warn("Exception encountered while retrieving activity items: ", e);
        }

        List<CredentialsRequiredMessage> credentialsMessages = new ArrayList<>();
        List<RemoteErrorMessage> remoteMessages = new ArrayList<>();
        for (Map.Entry<ApplicationLink, Exception> entry : itemList.getApplinkExceptions().entrySet())
        {
            Exception e = entry.getValue();
            // Credential failures become prompts carrying the authorisation URI and are not
            // logged. All other applink failures are logged and shown as remote errors.
            if (e instanceof CredentialsRequiredException)
            {
                CredentialsRequiredMessage msg = new CredentialsRequiredMessage(entry.getKey(), e.getMessage(),
                        ((CredentialsRequiredException) e).getAuthorisationURI());
                credentialsMessages.add(msg);
            }
            else // remote error
            {
                RemoteErrorMessage msg = new RemoteErrorMessage(entry.getKey(), e.getMessage());
                remoteMessages.add(msg);
                Logs.APP_LOG.warn("Exception encountered while retrieving activity items: ", e);
            }
        }
        request.setAttribute("credentialsRequired", credentialsMessages);
        request.setAttribute("remoteErrors", remoteMessages);

        expand = PreferenceManager.getPreferences(request).isAlwaysExpandChangesets();
        request.setAttribute("activityItems", itemList.getItems());
        request.setAttribute(EXPAND, expand);

        if (itemList.getItems().isEmpty())
        {
            // handleNoResults returns true on every path, so an empty list always ends here,
            // either redirected or rendered.
            if (handleNoResults(request, response, toFuture, cleanedParams, view, params))
            {
                return;
            }
        }

        // Only reached with items, so firstItem and lastItem in handlePaging have something to
        // return.
        if (!itemList.getItems().isEmpty())
        {
            // paging links are built without the stripped paging params and anchors
            this.pagingParams = handlePaging(request, itemsPerPage, itemList, cleanedParams, view, isShowIdMode);

            this.tabViewParams = ActivityStreamTabViewParams.create(request, itemsPerPage, view, params, "true".equals(request.getParameter("RSS")));

            putPagingParams(request, pagingParams, tabViewParams);
        }

        // tabViewParams has been set by this point either way, by the branch above or by
        // handleNoResults.
        if (tabViewParams.isRSS())
        {
            // only required for RSS on the jsp hence only require this when used on RSS sections
            request.setAttribute("activityStreamHandler", this);
        }

        // If we are forwarding to the jsp
        if (shouldRenderJsp)
        {
            renderJsp(request, response);
        }

        activitySearchMonitor.setSearchTruncated(timedOut);
    }

    /**
     * Searches towards the future, widening the search until enough items newer than the anchor are found.
     */
    static ActivityItemList getEnoughItemsForFuture(ActivityItemSearchParams params, ActivityItemManager manager, String anchor, Principal user, int actualMax, ActivitySearchMonitor activitySearchMonitor)
    {
        ActivityItemSearchParams.Builder extendedParamBuilder = extendParams(params);
        List<ActivityItem> itemList;
        int lastSize = 0;
        int numSearched = 0;
        boolean sizeChanged;

        do
        {
            ActivityItemSearchParams itemSearchParams = extendedParamBuilder.build();

            // Once the widened size passes the limit, anchor matching is dropped. One plain search
            // runs, capped at the smaller of actualMax and MAX_ITEMS_LIMIT.
            if (itemSearchParams.getMaxItems() > MAX_ITEMS_LIMIT)
            {
                extendedParamBuilder.maxItems(Math.min(actualMax, MAX_ITEMS_LIMIT));
                return manager.findActivityItems(extendedParamBuilder.build(), user, activitySearchMonitor);
            }

            // OK, now find the item in the old order
            ActivityItemList items = manager.findActivityItems(itemSearchParams, user, activitySearchMonitor).reverse();

            // An empty result ends the loop at once and the method returns an empty list.
            itemList = items.getItems();

            if (itemList.isEmpty())
            {
                break;
            }

            // use this to check if we managed to find any further items
            sizeChanged = lastSize != itemList.size();
            // The list was reversed, so the anchor is scanned for from the tail towards index 0.
            // numSearched counts the tail entries already checked without a match. Each widened
            // search adds items beyond the old ones, so the next pass resumes at size minus
            // numSearched instead of rescanning. Example: 35 items with 10 checked; the next pass
            // returns 105 and starts at index 94.
            int searchStart = itemList.size() - numSearched;
            int index = searchStart - 1;

            for (; index >= 0; index--)
            {
                ActivityItem item = itemList.get(index);
                // With no anchor, the first item whose date differs from the min date counts as
                // the anchor, so items sharing that exact date are passed over. With an anchor,
                // only an exact opaque id match stops the scan.
                if ((anchor == null && !item.getDate().equals(params.getMinDate())) || (anchor != null && item.getOpaqueId().equals(anchor)))
                {
                    break;
                }
                // Set the search start just before the anchor (just after the anchor in the new order)
                numSearched = itemList.size() - index;
            }

            lastSize = itemList.size();
            // Get the list of activity item before the anchor
            if (index >= 0)
            {
                itemList = itemList.subList(0, index);
            }
            else
            {
                itemList = Collections.emptyList();
            }

            // Each pass asks for three times as many items. With 30 per page the sizes run 35,
            // 105, 315, 945, 2835, 8505, 25515. The last one exceeds MAX_ITEMS_LIMIT and triggers
            // the single capped search above.
            extendedParamBuilder.maxItems(itemSearchParams.getMaxItems() * 3);
        } while (itemList.size() < actualMax && sizeChanged && !activitySearchMonitor.isTimeExceeded());

        // Only entries in front of the anchor were kept, and the ones at the end sit next to it.
        // Trimming from the front leaves the actualMax items closest to the anchor.
        if (itemList.size() > actualMax)
        {
            // Return the closest and only the closest items
            itemList = itemList.subList(itemList.size() - actualMax, itemList.size());
        }

        return new ActivityItemList(itemList);
    }

    // ask for a few more items than requested
    private static ActivityItemSearchParams.Builder extendParams(ActivityItemSearchParams params)
    {
        ActivityItemSearchParams.Builder extendedParamBuilder = ActivityItemSearchParams.Builder.fromParams(params);
        // Asks for 15% more than requested, rounded up, so the items skipped up to the anchor
        // rarely force a second search. Example: 30 becomes ceil(34.5) = 35.
        int extendedMaxItems = (int) Math.ceil(params.getMaxItems() * 1.15);
        extendedParamBuilder.maxItems(extendedMaxItems);
        return extendedParamBuilder;
    }

    /**
     * Searches towards the past, widening the search until enough items older than the anchor are found.
     *
     * @param params          a set of params
     * @param manager         an activity item manager
     * @param anchor          the anchor you want to start searching from
     * @param user            the user running the search
     * @param actualMax       the actual number of activity items you want at the end
     * @param activityMonitor the monitor which tracks the duration of the search
     * @return an item list containing items from the database earlier in time to the anchor.
     */
    static ActivityItemList getEnoughItemsForPast(ActivityItemSearchParams params, ActivityItemManager manager, String anchor, Principal user, int actualMax, ActivitySearchMonitor activityMonitor)
    {
        ActivityItemSearchParams.Builder extendedParamBuilder = extendParams(params);
        List<ActivityItem> itemList;
        int lastSize = 0;
        int searchStart = 0;
        boolean sizeChanged;
        do
        {
            ActivityItemSearchParams itemSearchParams = extendedParamBuilder.build();

            // As in the future search, a size above MAX_ITEMS_LIMIT gives up on the anchor and
            // returns one capped plain search.
            if (itemSearchParams.getMaxItems() > MAX_ITEMS_LIMIT)
            {
                extendedParamBuilder.maxItems(Math.min(actualMax, MAX_ITEMS_LIMIT));
                return manager.findActivityItems(extendedParamBuilder.build(), user, activityMonitor);
            }

           ActivityItemList items = manager.findActivityItems(itemSearchParams, user, activityMonitor);

            itemList = items.getItems();

            if (itemList.isEmpty())
            {
                break;
            }

            // use this to check if we managed to find any further items
            sizeChanged = lastSize != itemList.size();

            int index = searchStart;

            // Scanning starts where the previous, smaller result stopped. searchStart advances
            // past every item that did not match, so a wider result set is not rescanned from 0.
            for (; index < itemList.size(); index++)
            {
                ActivityItem item = itemList.get(index);
                if ((anchor == null && !item.getDate().equals(params.getMinDate())) || (anchor != null && item.getOpaqueId().equals(anchor)))
                {
                    break;
                }
                // Set the search start just after the anchor
                searchStart = index + 1;

            }

            lastSize = itemList.size();
            //Get the list of activity item before the anchor
            if (index < itemList.size())
            {
                // Keeps everything after the anchor. If the anchor was not found, nothing is kept.
                // The loop still goes on while widened searches keep returning more items.
                itemList = itemList.subList(index + 1, itemList.size());
            }
            else
            {
                itemList = Collections.emptyList();
            }

            // The loop stops when enough items were kept, or a wider search returned the same
            // count (nothing more exists), or the monitor's time is exceeded.
            extendedParamBuilder.maxItems(itemSearchParams.getMaxItems() * 3);
        } while (itemList.size() < actualMax && sizeChanged && !activityMonitor.isTimeExceeded());

        // Items after the anchor come in order, so the first actualMax are the closest ones.
        if (itemList.size() > actualMax)
        {
            // Return only the closest items
            itemList = itemList.subList(0, actualMax);
        }

        return new ActivityItemList(itemList);
    }

    // get the correct activity manager for the job
    private ActivityItemManager getActivityManager(ActivityItemSearchParams params)
    {
        // Starred (downstream) streams use a separate manager bean. All others use the default
        // one.
        return SpringContext.getComponent(ActivityItemManager.class, params.isDownStream() ? "starDownStreamActivityItemManager" : "defaultActivityItemManager");
    }

    /**
     * @param tz A timezone which should be used for searching
     */
    public static ActivityItemSearchParams constructGeneralSearchParams(HttpServletRequest request, int itemsPerPage, TimeZone tz, String view)
    {
        ActivityItemSearchParams.Builder paramBuilder = new ActivityItemSearchParams.Builder();

        // A null view or "all" includes external activity only when JIRA activity is enabled. An
        // unknown view, or "jira" while it is disabled, falls back to commits and reviews.
        if ((view == null) || view.equals("all"))
        {
            paramBuilder.includeFisheye().includeCrucible();
            if (FishEyeSysProps.JIRA_ACTIVITY_ENABLED) {
                paramBuilder.includeExternals();
            }
        }
        else if (view.equals("fe"))
        {
            paramBuilder.includeFisheye();
        }
        else if (view.equals("cru"))
        {
            paramBuilder.includeCrucible();
        }
        else if (FishEyeSysProps.JIRA_ACTIVITY_ENABLED && view.equals("jira")) {
            paramBuilder.includeExternals();
        }
        else {
            Logs.APP_LOG.debug("Activity stream accessed with JIRA activity cookie, but JIRA activity is disabled globally. " +
                    "Defaulting to Commits and Review activity");

            paramBuilder.includeFisheye().includeCrucible();
        }

        String searchDirectionName = request.getParameter("direction");

        // starred (downstream) activity stream
        if (request.getParameter("star") != null)
        {
            paramBuilder.downstream();
        }

        // Any direction other than "future" searches towards the past.
        if ("future".equals(searchDirectionName))
        {
            paramBuilder.searchDirection(SearchSortOrder.TOWARDS_FUTURE);
        }
        else
        {
            paramBuilder.searchDirection(SearchSortOrder.TOWARDS_PAST);
        }

        // Do we have a minimum date? (filter out everything before that date)
        Long minDate = ServletUtils.parseLongFromRequest("minDate", request);
        // When both are given, minDate wins and maxDate is ignored.
        if (minDate != null)
        {
            paramBuilder.minDate(new Date(minDate));
        }
        else
        {
            // Or, do we have a maxDate? (filter out everything after that date)
            Long maxDate = ServletUtils.parseLongFromRequest("maxDate", request);
            if (maxDate != null)
            {
                paramBuilder.maxDate(new Date(maxDate));
            }
        }

        paramBuilder.timeZone(tz);
        paramBuilder.maxItems(itemsPerPage);

        return paramBuilder.build();
    }

    public static ActivityItemSearchParams constructSearchParams(HttpServletRequest request, int itemsPerPage, TimeZone tz, String view)
    {
        ActivityItemSearchParams.Builder paramBuilder = ActivityItemSearchParams.Builder.fromParams(constructGeneralSearchParams(request, itemsPerPage, tz, view));

        FishEyePathInfo pi = new FishEyePathInfo(request);

        String repname = request.getParameter("repname");
        // The explicit repname parameter wins over the one taken from the path.
        if (repname == null)
        {
            // try using the FishEyePathInfo-derived repname as a fallback
            repname = pi.getRepname();
        }

        // Constrain by path if applicable
        String p = request.getParameter("p");
        // With no path info, a path constraint needs both "p" and a repository name.
        if (pi.isEmpty())
        {
            if ((p != null) && !StringUtil.nullOrEmpty(repname))
            {
                paramBuilder.path(repname, new Path(p));
            }
        }
        else
        {
            paramBuilder.path(pi.getRepname(), pi.getLocalPath());
        }

        // constrain based off the user preferences
        if (PreferenceManager.getPreferences(request).isIncludeUserOnHome())
        {
            paramBuilder.includeUserInDownStream();
        }

        // Constrain by user if applicable
        String userName = request.getParameter("username");
        if (!StringUtil.nullOrEmpty(userName))
        {
            paramBuilder.user(userName);
        }

        // Constrain by committer if applicable
        String committer = request.getParameter("committer");
        // A committer name only means something within a repository, so both are required.
        if (!StringUtil.nullOrEmpty(committer) && !StringUtil.nullOrEmpty(repname))
        {
            paramBuilder.anyCommitter(repname, committer);
        }

        // constrain by project
        String projectKey = request.getParameter("project");
        if (!StringUtil.nullOrEmpty(projectKey))
        {
            paramBuilder.crossRepositoryConstraint(ProjectUtil.generateRepositoryConstraint(projectKey));
        }

        // constrain by changeset if applicable
        String csid = request.getParameter("cs");
        if (!StringUtil.nullOrEmpty(csid))
        {
            // Accepts the form //repo/csid. Splitting "//myrep/abc123" on "/" gives "", "",
            // "myrep", "abc123". The pattern guarantees exactly those four parts.
            if (csid.matches("//[^/]+/[^/]+"))
            {
                String s[] = csid.split("/");
                paramBuilder.changeset(s[2], s[3]);
            }
            else if (!StringUtil.nullOrEmpty(repname))
            {
                // A bare changeset id is used only when a repository name is known.
                paramBuilder.changeset(repname, csid);
            }
        }

        return fromCommandString(paramBuilder, pi);
    }

    /**
     * Get paramBuilder's Activity Item Search Params constrained by command string
     */
    public static ActivityItemSearchParams fromCommandString(ActivityItemSearchParams.Builder paramBuilder, FishEyePathInfo pi)
    {
        ActivityItemSearchParams current = paramBuilder.build();
        WaybackSpec wb = WaybackSpec.fromCommandString(pi.getCommandString());
        // Without a command string the params stay as built. The wayback spec parsed above is not
        // used.
        if (pi.getCommandString() == null)
        {
            // no command string, return
            return paramBuilder.build();
        }
        // The path from the command string is applied only when no repository constraint exists
        // yet.
        if (!current.isRepConstrained())
        {
            paramBuilder.path(pi.getRepname(), pi.getLocalPath());
        }

        if (wb != null)
        {
            paramBuilder.setWbFilter(wb);
            String startDate = wb.getStartDateStr();
            if (!StringUtil.nullOrEmpty(startDate))
            {
                paramBuilder.minDateString(startDate);
                long now = System.currentTimeMillis();
                TimeZone tz = AppConfig.getsConfig().getTimezone();
                Long startTime = DateHelper.parseDate(startDate, now, tz);

                // Of the request's minDate and the wayback start date, the later one is used, so
                // the tighter bound wins.
                if (startTime != null && current.getMinDate() == null)
                {
                    paramBuilder.minDate(new Date(startTime));
                }
                else if (startTime != null && startTime > current.getMinDate().getTime())
                {
                    // choose the last min date filter
                    paramBuilder.minDate(new Date(startTime));
                }
            }

            String endDate = wb.getEndDateStr();
            // A circa date has no end date, so its date serves as the upper bound.
            if (StringUtil.nullOrEmpty(endDate))
            {
                // for circa dates, leave the end date blank, but use the date as a maxDate constraint.
                endDate = wb.getDateStr();
            }
            if (!StringUtil.nullOrEmpty(endDate))
            {
                paramBuilder.maxDateString(endDate);
                long now = System.currentTimeMillis();
                TimeZone tz = AppConfig.getsConfig().getTimezone();
                Long endTime = DateHelper.parseDate(endDate, now, tz);

                // Of the two max dates, the earlier one is used.
                if (endTime != null && current.getMaxDate() == null)
                {
                    paramBuilder.maxDate(new Date(endTime));
                }
                else if (endTime != null && endTime < current.getMaxDate().getTime())
                {
                    paramBuilder.maxDate(new Date(endTime));
                }
            }
        }

        return paramBuilder.build();
    }

    private boolean handleNoResults(HttpServletRequest request, HttpServletResponse response,
                                    boolean toFuture, Map<String, String[]> cleanedParams, String view, ActivityItemSearchParams itemParams)
            throws ServletException, IOException
    {
        // Unless redirect=false was given, an empty page redirects to another search
        if (!"false".equals(request.getParameter("redirect")) && shouldHandleNoResults)
        {
            // A future search with nothing found goes back to the past view with redirect=false.
            // If that also comes back empty, it renders instead of redirecting again.
            if (toFuture)
            {
                // nothing newer: go back to the default (past) view
                cleanedParams.put("redirect", new String[]{"false"});
                cleanedParams.put("view", new String[]{view});
                response.sendRedirect(request.getContextPath() + "/changelog" + ServletUtils.toQueryString(cleanedParams));
                return true;
            }
            else
            {
                // nothing older: search towards the future, keeping any minDate
                Long rMinDate = ServletUtils.parseLongFromRequest("minDate", request);
                // A past search with nothing found is retried towards the future without
                // redirect=false. At most two redirects follow: past, then future, then past
                // rendered empty.
                if (rMinDate != null)
                {
                    cleanedParams.put("minDate", new String[]{rMinDate.toString()});
                }
                // These keys were stripped from cleanedParams, so the redirect must add them back
                // explicitly.
                cleanedParams.put("direction", new String[]{"future"});
                cleanedParams.put("view", new String[]{view});
                response.sendRedirect(request.getContextPath() + "/changelog" + ServletUtils.toQueryString(cleanedParams));
                return true;
            }
        }
        else
        {
            // No redirect was wanted, so the empty page is rendered with empty paging links,
            // keeping any paging params already set on the request.
            request.setAttribute("activityItems", Collections.emptyList());
            this.pagingParams = new ActivityStreamHandlerPagingParams(
                    Collections.<String, String[]>emptyMap(),
                    Collections.<String, String[]>emptyMap(),
                    view,
                    (Map<String, String[]>) request.getAttribute("pagingParams")
            );
            this.tabViewParams = ActivityStreamTabViewParams.create(request, itemParams.getMaxItems(), view, itemParams, "true".equals(request.getParameter("RSS")));
            if (tabViewParams.isRSS())
            {
                request.setAttribute("activityStreamHandler", this);
            }
            putPagingParams(request, pagingParams, tabViewParams);

            if (shouldRenderJsp)
            {
                renderJsp(request, response);
            }
            return true;
        }
    }

    private ActivityStreamHandlerPagingParams handlePaging(HttpServletRequest request, int itemsPerPage, ActivityItemList itemList, Map<String, String[]> cleanedParams, String view, boolean isShowIdMode)
    {
        // update the maximum on the paging links
        cleanedParams.put("max", new String[]{String.valueOf(itemsPerPage)});
        // The current page link gets back the stripped paging keys exactly as this request sent
        // them, so it reproduces this page.
        Map<String, String[]> thisPageParams = ServletUtils.copyParameterMap(cleanedParams);
        addParamIfExists(request, "minDate", thisPageParams);
        addParamIfExists(request, "direction", thisPageParams);
        addParamIfExists(request, "maxDate", thisPageParams);
        addParamIfExists(request, "nextPageAnchor", thisPageParams);
        addParamIfExists(request, "prevPageAnchor", thisPageParams);

        // go backwards
        Map<String, String[]> prevPageParams = ServletUtils.copyParameterMap(cleanedParams);
        // Dates go into links as epoch milliseconds. The anchor id lets the next search find its
        // starting item even when items near that date have been deleted.
        prevPageParams.put("maxDate", new String[]{String.valueOf(itemList.lastItem().getDate().getTime())});
        // set the page anchor to make sure deleted items do not short-circuit the page link
        prevPageParams.put("prevPageAnchor", new String[]{itemList.lastItem().getOpaqueId()});

        // go forwards
        Map<String, String[]> nextPageParams = ServletUtils.copyParameterMap(cleanedParams);
        // The next page starts from this page's first item and searches towards the future.
        nextPageParams.put("minDate", new String[]{String.valueOf(itemList.firstItem().getDate().getTime())});
        nextPageParams.put("direction", new String[]{"future"});
        // set the next page anchor to make sure deleted items do not short-circuit
        // the next page link
        nextPageParams.put("nextPageAnchor", new String[]{itemList.firstItem().getOpaqueId()});

        // In show-id mode, pin this page to the date of its first item.
        if (isShowIdMode) thisPageParams.put("maxDate", new String[]{String.valueOf(itemList.firstItem().getDate().getTime())});

        // In show-id mode the current page link is also pinned to the first item's date.
        return new ActivityStreamHandlerPagingParams(prevPageParams, nextPageParams, view, thisPageParams);
    }

    private void addParamIfExists(HttpServletRequest request, String name, Map<String, String[]> params)
    {
        String param = request.getParameter(name);
        if (param != null)
        {
            params.put(name, new String[]{param});
        }
    }

    private void putPagingParams(HttpServletRequest request, ActivityStreamHandlerPagingParams params, ActivityStreamTabViewParams tabParams)
    {
        // These are required by the JSP for rendering
        request.setAttribute("pagingParams", params);
        request.setAttribute("tabParams", tabParams);
    }

    private void renderJsp(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The Ajax view takes precedence over RSS when both flags are "true".
        if ("true".equals(request.getParameter("activityAjax")))
        {
            request.getRequestDispatcher(dispatchAjaxTo).forward(request, response);
        }
        else if ("true".equals(request.getParameter("RSS")))
        {
            request.getRequestDispatcher(dispatchRSSTo).forward(request, response);
        }
        else
        {
            request.getRequestDispatcher(dispatchTo).forward(request, response);
        }
    }

    private void stripPagingParams(Map<String, String[]> params)
    {
        // strip all the params which could add a change set filter etc
        // NOTE: make sure not to remove parameters which affect activity stream
        // search parameters
        params.remove("max");
        // Dropping "cs" keeps paging and redirect links in the stream instead of on the single
        // changeset page.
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

        //  remove 'showid' search parameter from anchor params
        params.remove("showid");
    }

    /**
     * Renders the page of a single changeset.
     */
    private void renderSingleChangeset(HttpServletRequest request, HttpServletResponse response, ActivityItemSearchParams.ChangeSetRef csRef, ActivityItemSearchParams params, Principal user, Map<String, String[]> cleanedParams)
            throws IOException, ServletException
    {
        RepositoryHandle rep = AppConfig.getsConfig().getRepositoryManager().getRepository(csRef.getRepName());
        if (rep == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ChangeSet cs;
        RevisionCache revCache;

        // A repository that is not running gets its own error page, and nothing else is rendered.
        try
        {
            RepositoryEngine eng = rep.acquireEngine();
            revCache = eng.getRevisionCache();
            cs = revCache.getChangeSet(csRef.getCsid());
        }
        catch (RepositoryHandle.StateException e)
        {
            ServletUtils.sendRepositoryNotRunning(request, response, rep);
            return;
        }

        ChangesetJspParams jspParams = new ChangesetJspParams(csRef.getRepName(), PreferenceManager.getPreferences(request), csRef, userManager.getUserFor(user));

        // If no exact id matches, similar partial ids are looked up. A single match is shown
        // directly; several are listed for the user to choose.
        if (cs == null)
        {
            List<String> partialIds = revCache.findSimilarPartialChangeSetIds(csRef.getCsid());
            if (!partialIds.isEmpty())
            {
                jspParams.setPartialMatch(true); // Display partial match info
                List<ChangeSet> partialChangesets = new ArrayList<ChangeSet>(partialIds.size());
                for (Object partialId : partialIds)
                {
                    String id = (String) partialId;
                    partialChangesets.add(revCache.getChangeSet(id));
                }

                if (partialChangesets.size() == 1)
                {
                    // After all, there was only ONE partial match -- show immediately.
                    cs = partialChangesets.get(0);
                }
                else
                {
                    // Otherwise, let user choose the change set they want from these ids. 
                    jspParams.setPartialChangeSetMatches(partialChangesets);
                }
            }
        }

        if (cs != null)
        {
            // Set full change set data
            List<String> similarIds = revCache.getSimilarChangeSetIds(cs.getId());
            // A list holding only this changeset's own id adds nothing.
            if (similarIds.size() > 1) // don't add if trivial
            {
                jspParams.setSimilarChangeSetIds(similarIds);
            }

            jspParams.setNextChangeSet(revCache.getNextChangeSet(cs));
            jspParams.setPreviousChangeSet(revCache.getPreviousChangeSet(cs));


            String defaultBranch = revCache.getDefaultBranch();
            ChangeSetHolder.Context c = new ChangeSetHolder.Context(
                    new WaybackSpec(),
                    revCache.isCaseSensitive(),
                    5,
                    params.getPaths().size() == 1 ? (Path) params.getPaths().get(0) : Path.ROOT,
                    revCache.getRepositoryName(),
                    revCache.getRepositoryType(),
                    defaultBranch
            );

            jspParams.setChangeset(new ChangeSetHolder(cs, c, rep.getCfg().isSupportsBranchFilter(), commmitterUserMappingManager));
            jspParams.setWbSpec(c.getWbSpec());

            try
            {
                final ChangeSetPageData cspd = new ChangeSetPageData(
                        new WaybackSpec(),
                        cs,
                        request.getParameter("revPagePath"),
                        getParameterWithDefault(request, "pageNum", 1),
                        getParameterWithDefault(request, "index", 0),
                        revCache,
                        PreferenceManager.getPreferences(request));

                request.setAttribute("changesetPage", cspd);
                request.setAttribute("directoryTree", new ChangeSetDirTreeData("", null, cs, cspd));
            }
            catch (DbException e)
            {
                throw new RuntimeException("Error getting changeset data", e);
            }
        }

        // Exactly one path counts as a path constraint. Zero or several paths use the repository
        // root.
        boolean isPathConstrained = params.getPaths().size() == 1;
        jspParams.setPathConstrained(isPathConstrained);
        jspParams.setFpath(isPathConstrained ? new Path(revCache.getRepositoryName(), (Path) params.getPaths().get(0)) : Path.ROOT);

        jspParams.setPath(isPathConstrained ? (Path) params.getPaths().get(0) : Path.ROOT);

        jspParams.setStreamQueryString(ServletUtils.toQueryString(cleanedParams));

        // set up the params for the JSP to render
        request.setAttribute("p", jspParams);

        if (shouldRenderJsp)
        {
            // The "no changeset" page is shown only when there is neither a changeset nor a list
            // of partial matches to choose from.
            if (cs == null && (jspParams.getPartialChangeSetMatches() == null || jspParams.getPartialChangeSetMatches().size() == 0))
            {
                request.getRequestDispatcher("/WEB-INF/jsp/nochangeset.jsp").forward(request, response);
            }
            else
            {
                request.getRequestDispatcher("/WEB-INF/jsp/changeset.jsp").forward(request, response);
            }
        }
    }

    private int getParameterWithDefault(HttpServletRequest request, String name, int defaultValue)
    {
        return ParamUtils.parseInt(request.getParameter(name), defaultValue);
    }

    /**
     * Find the previous change set from the given one in the list of currently filtered change sets.
     *
     * @param params the params that were used to get to that change set
     * @param user   the user
     * @param cs     the change set to get the previous value from
     * @return the previous ChangeSetHolder
     */
    private ChangeSetHolder findPrev(ActivityItemSearchParams params, Principal user, ChangeSet cs)
    {
        // Searches past this changeset's date, among fisheye items only, five at a time.
        ActivityItemSearchParams.Builder prevCs = ActivityItemSearchParams.Builder.
                fromParams(params)
                .searchDirection(SearchSortOrder.TOWARDS_PAST)
                .minDate(null)
                .excludeCrucible()
                .excludeExternals()
                .includeFisheye()
                .maxDate(cs.getDateValue())
                .maxItems(5);

        return searchFromChangeset(prevCs, user, cs, false);
    }

    /**
     * Find the next change set from the given one in the list of currently filtered change sets.
     *
     * @param params the params that were used to get to that change set
     * @param user   the user
     * @param cs     the change set to get the next of
     * @return the next ChangeSetHolder
     */
    private ChangeSetHolder findNext(ActivityItemSearchParams params, Principal user, ChangeSet cs)
    {
        // Searches future from this changeset's date, among fisheye items only, five at a time.
        ActivityItemSearchParams.Builder nextCs = ActivityItemSearchParams.Builder.
                fromParams(params)
                .searchDirection(SearchSortOrder.TOWARDS_FUTURE)
                .minDate(cs.getDateValue())
                .maxDate(null)
                .excludeCrucible()
                .excludeExternals()
                .includeFisheye()
                .maxItems(5);

        return searchFromChangeset(nextCs, user, cs, true);
    }

    private ChangeSetHolder searchFromChangeset(ActivityItemSearchParams.Builder builder, Principal user, ChangeSet cs, boolean toFuture)
    {
        ActivityItemManager manager = getActivityManager(builder.build());

        // keep a reference to the last found element so we can check if two searches from different dates are
        // returning the same element.
        ActivityItem identicalResultsSentinel = null;
        int maxLoops = 10000, loopCount = 0;
        boolean pastCurrentItem = false;

        List<ActivityItem> list;
        do
        {
            // Bounds the search loop. The post-increment lets up to maxLoops + 1 searches run
            // before it returns null.
            if (loopCount++ > maxLoops)
            {
                Logs.APP_LOG.error("Performed " + maxLoops + " searches without finding changeset " + (toFuture ? "after" : "before") + " " + cs.getId() + " - returning null.");
                return null;
            }
            ActivityItemSearchParams params = builder.build();
            list = Lists.newLinkedList(manager.findActivityItems(params, user, activitySearchMonitor).getItems());

            // Fewer results than asked for means this search reached the end of the matching
            // items.
            boolean outOfItems = list.size() < params.getMaxItems();
            boolean found = false;

            // check if we've returned the same last element as the previous result set.
            if (list.size() > 0)
            {
                ActivityItem lastElement = list.get(list.size() - 1);
                // If the last element matches the one from the previous search, the date window
                // did not move. More than maxItems items may share one date. Asking for 5 more
                // lets the next search reach past them.
                if (identicalResultsSentinel != null
                        && identicalResultsSentinel.getOpaqueId().equals(lastElement.getOpaqueId()))
                {
                    // we didn't find the changeset. Let's up the max value by 5 and try again.
                    builder.maxItems(builder.build().getMaxItems() + 5);
                }
                else
                {
                    // something is different, so set this as our new reference.
                    identicalResultsSentinel = lastElement;
                }
            }

            if (toFuture)
            {
                // reverse the order to traverse from future to past
                Collections.reverse(list);
            }

            Iterator<ActivityItem> it = list.iterator();
            while (it.hasNext())
            {
                ActivityItem item = it.next();
                if (!("changeset".equals(item.getType())))
                {
                    it.remove();
                    continue;
                }

                // Changesets up to and including the current one are dropped. The date bound
                // follows each dropped item, so the next search starts from there.
                if (!pastCurrentItem)
                {
                    it.remove(); // drop changesets up to and including the current one
                    // Moves the lower bound for a future search and the upper bound for a past
                    // search. The search continues beyond the dropped items either way.
                    if (toFuture)
                    {
                        builder.minDate(item.getDate());
                    }
                    else
                    {
                        builder.maxDate(item.getDate());
                    }
                }
                else
                {
                    found = true;
                }
                // Set after the check above, so the current changeset itself is removed. Only
                // changesets after it count as found.
                pastCurrentItem = pastCurrentItem || ((ChangeSetHolder) item).getChangeset().getId().equals(cs.getId());
            }

            // No later changeset exists in this result and none remain to fetch, so there is no
            // neighbour.
            if (!found && outOfItems)
            {
                // TODO: check that this isn't filtered out by the project repository constraint!
                return null;
            }
        } while (list.isEmpty());

        // The loop exits only with a non-empty list. Its head is the first changeset past the
        // current one in traversal order.
        return (ChangeSetHolder) list.get(0);
    }

    public ActivityStreamHandlerPagingParams getPagingParams()
    {
        return pagingParams;
    }

    public ActivityItemList getItemList()
    {
        return itemList;
    }

    public ActivityStreamTabViewParams getTabViewParams()
    {
        return tabViewParams;
    }

    public boolean isExpand()
    {
        return expand;
    }
}
