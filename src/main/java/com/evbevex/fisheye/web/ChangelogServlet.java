/*
 * Serves the changelog page for a repository path: a request either becomes a redirect to an RSS
 * feed URL, a single-changeset page, or a directory changelog with weekly activity figures.
 * handleRequest stores a ChangelogServletParams bean in the request under "p", parses the wayback
 * spec and activity search parameters into inherited fields, and lets wayback jumps and SVN
 * conflicting-branch handling end the request early. The directory view fills the bean with commit
 * counts, line totals, page sizes and changeset bounds on a FisheyeChangelogExplorer, then hands
 * the final search parameters to ActivityStreamHandler, which renders the chosen JSP.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.activity.RssFeedUrlBuilder;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataElementTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ChangelogServletParams;

import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Per-request state flows through fields inherited from BaseAction, such as waybackSpec and
 * activityStreamParams, which handleRequest and the view methods write in turn.
 */
public class ChangelogServlet extends BaseAction {

    public static final String CHANGELOG_SERVLET_PATH = "changelog";

    private static final String SLASH_CHANGELOG_SERVLET_PATH = "/" + ChangelogServlet.CHANGELOG_SERVLET_PATH;

    @Resource
    private RepositoryManager repositoryManager;

    public static final int NUM_ACTIVE_COMMITTERS = 9;

    public static final int RECENT = -90;

    public ChangelogServlet()
    {
    }

    /**
     * Always returns null, because the response is written by a redirect or by
     * ActivityStreamHandler. The params bean receives waybackSpec and activityStreamParams only
     * after both parse calls have run, so that order must be kept.
     */
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        ChangelogServletParams params = new ChangelogServletParams(baseParams);
        // Stored as a reference before it is filled in, so the JSP rendered later sees every value
        // set on it below.
        getRequest().setAttribute("p", params);
        params.setRequiresAuth(requiresAuth());
        parseWaybackSpec();
        parseActivityItemSearchParams(AppConfig.getUserTimeZone(req), baseParams.getRepname());
        params.setWbSpec(waybackSpec);
        params.setActivityStreamParams(activityStreamParams);

        params.setExpand(getUserPreferences().isAlwaysExpandChangesets());
        
        // A wayback jump ends the request here with null, and so does the SVN conflicting-branch
        // case below, without any changelog being rendered.
        if (handleWaybackJump("/changelog", params.getUserPrefs())) return null;

        FishEyePathInfo pi = getPathInfo();

        if (handleSvnConflictingBranches("/changelog", pi.getEngine())) return null;

        // The 'rss' command redirects instead of rendering; requiresValidPath returns false for
        // it, so its path need not resolve.
        if ("rss".equals(pi.getCommandWord())) {
            doRssRequest();
            return null;
        }
        // Any non-blank 'cs' parameter selects the single-changeset view; a blank or absent one
        // falls back to the directory changelog.
        String csidStr = req.getParameter("cs");
        if (StringUtils.isNotBlank(csidStr)) {
            doViewChangeset(params);
        } else {
            doViewDir(params);
        }
        return null;
    }

    /**
     * Path validation is skipped only for the 'rss' command, whose local path may end in an
     * rss.xml segment that doRssRequest strips.
     */
    public boolean requiresValidPath(FishEyePathInfo pi)
    {
        return !("rss".equals(pi.getCommandWord()));
    }

    // RSS request
    private void doRssRequest() throws DbException, IOException {
        // Rebuilds the path info without the command word and without a trailing rss.xml segment.
        // It then redirects to the feed URL that RssFeedUrlBuilder builds from the request's query
        // parameters, the auth requirement and the 'fe' view.
        HttpServletRequest req = getRequest();
        FishEyePathInfo pi = getPathInfo();
        CommandString cs = pi.getCommandString();
        // Clearing the command word keeps 'rss' out of the rebuilt path info handed to the
        // builder.
        if (cs != null) cs.setCommandWord(null);

        Path lpath = pi.getLocalPath();
        // For example, a local path a/b/rss.xml becomes a/b, while any other last segment is kept.
        if ("rss.xml".equals(lpath.getName())) {
            lpath = lpath.trimLast();
        }
        // todo - sigh - check this!
        pi = new FishEyePathInfo(cs, pi.getRepname(), lpath);

        RssFeedUrlBuilder builder = new RssFeedUrlBuilder(req, "/changelog");
        builder.addRssQueryParameters(req.getParameterMap());
        builder.setAuthenticationRequired(requiresAuth());
        builder.setPathInfo(pi);
        builder.setView("fe");
        // The built URL is appended to the context path to form the redirect target.
        getResponse().sendRedirect(req.getContextPath() + builder.build().toString());
    }

    // Repository Actions
    // Directory View
    private void doViewDir(ChangelogServletParams params) throws IOException, ServletException, DbException {
        long t0 = System.currentTimeMillis();
        // A watch action handled here ends the directory view early.
        if (handleWatches("/changelog", params.getWatchParams())) return;

        RevisionCache crep = getRepositoryCache();
        RepositoryEngine engine = getPathInfo().getEngine();
        Path lpath = getPathInfo().getLocalPath();
        
        // get some stats - the last week is the reference point
        final TimeZone tz = AppConfig.getUserTimeZone(getRequest());
        // The reference window starts exactly one week before now in the user's time zone, and the
        // calculator's count over that window for this path becomes commitsThisWeek.
        Calendar cal = Calendar.getInstance(tz);
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        final ActivityItemSearchParams.Builder searchParamsBuilder = ActivityItemSearchParams.builder();
        searchParamsBuilder.includeFisheye().minDate(cal.getTime()).maxItems(1).timeZone(tz).path(params.getRepname(), lpath);

        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(searchParamsBuilder.build());
        params.setCommitsThisWeek(calculator.count(engine.getCrossRepLuceneConnection()));
        accumulateStats(params, lpath, engine);

        // Changeset Upper limit can be overridden in query string
        int changesetsPerPage = 30; // default
        // Page sizes start at 30 changesets and the default profile's file limit. A logged-in
        // user's profile overrides both, and a database failure while loading it is logged and
        // leaves the defaults.
        int filesPerChangeset = UserProfileManager.DEFAULT_PROFILE.getMaxFilesPerChangeset();
        UserLogin user = getUserManager().getCurrentUser(getRequest());
        UserProfile userProfile;
        if (user != null) {
            try {
                userProfile = getUserProfileManager().getProfile(user.getUsername());
                changesetsPerPage = userProfile.getChangesetsPerPage();
                filesPerChangeset = userProfile.getMaxFilesPerChangeset();
            }
            catch (DbException e) {
                Logs.APP_LOG.warn("Database exception thrown when access user profile for " + user.getUsername(), e);
            }
        }
        // A numeric 'max' overrides the page size, capped at 100: max=250 gives 100, max=20 gives
        // 20, and a non-numeric value keeps the size from the profile or the default.
        if (getRequest().getParameter("max") != null) {
            try {
                changesetsPerPage = Math.min(Integer.parseInt(getRequest().getParameter("max"), 10), 100);
            } catch (NumberFormatException e) {
                // keep the current page size
            }
        }


        final FisheyeChangelogExplorer clogExplorer = new FisheyeChangelogExplorer(lpath, crep, waybackSpec);
        // fromid takes precedence over toid; 'inc' makes the bound inclusive - 'from rev', 'to rev'
        // showid - 'show me 1 rev'; 'jumptoid' is a synonym for 'showid' (both set toid with inc=true)
        // 'todate' and the upper part of 'tofromdate' bound the changelog by date

        String fromId = getRequest().getParameter("fromid");
        String toId = getRequest().getParameter("toid");
        boolean idBoundInclusive = ServletUtils.parseBooleanFromRequest("inc", false, getRequest());
        String showId = getRequest().getParameter("showid");
        if (showId == null) {
            String jumpToId = getRequest().getParameter("jumptoid");
            if (jumpToId != null) showId = jumpToId;
        }
        // showid or jumptoid replaces any toid, so showid=abc with toid=xyz bounds the changelog
        // at abc, inclusive, unless fromid is also given.
        if (showId != null) {
            idBoundInclusive = true;
            toId = showId;
        }
        if (fromId != null) {
            clogExplorer.setFromChangeSetId(fromId);
            clogExplorer.setFromChangeSetIdInc(idBoundInclusive);
        } else if (toId != null) {
            clogExplorer.setToChangeSetId(toId);
            clogExplorer.setToChangeSetIdInc(idBoundInclusive);
        } else if (showId != null) {
            clogExplorer.setShowChangeSetId(showId);
        }

        // 'tofromdate' has the form from-to, and its upper part overrides 'todate' when it parses:
        // tofromdate=100-200 sets the upper date to 200, while tofromdate=100- leaves todate as it
        // was.
        Long toDate = ServletUtils.parseLongFromRequest("todate", getRequest());
        String toFromDate = getRequest().getParameter("tofromdate");
        if (toFromDate != null) {
            Long[] d = parseTwoLongs(toFromDate);
            if (d[1] != null) toDate = d[1];
        }

        if (toDate != null) clogExplorer.setToDate(toDate);

        // Null when the revision cache has no latest file revision for the path.
        params.setLastCommit(calculateLastCommit(engine, lpath));
        params.setRepositoryExplorer(new FisheyeRepositoryExplorer(engine, lpath, waybackSpec, getUserPreferences()));

        params.setPathInfo(getPathInfo());
        params.setPath(lpath);
        params.setMaxFilesPerChangeset(filesPerChangeset);
        params.setFpath(getPathInfo().getFullPath());
        params.setRSS("true".equals(getRequest().getParameter("RSS")));

        ActivityItemSearchParams activityParams;

        params.getAvailableCommitters().addAll(getCommiterDetails());

        params.setChangelog(clogExplorer);
        final HttpServletRequest req = getRequest();

        ActivityStreamHandler handler = new ActivityStreamHandler(getUserManager(), getRepositoryManager(),
                "/WEB-INF/jsp/changelogdir.jsp",
                "/WEB-INF/jsp/activityStreamRSS.jsp",
                "/WEB-INF/jsp/activitystreamAjax.jsp",
                false, true, committerUserMappingManager);

        // In show-id mode the view is fixed to 'fe'; otherwise the 'view' parameter wins over the
        // stored 'activityStreamView' preference.
        boolean isShowIdMode = showId != null;
        String view;
        if (isShowIdMode) view = "fe";
        else view = req.getParameter("view") == null ? PreferenceManager.getPreference(req, "activityStreamView") : req.getParameter("view");
        params.setView(view);
        activityStreamParams = ActivityStreamHandler.constructSearchParams(req, changesetsPerPage, AppConfig.getUserTimeZone(req), view);
        // The request-derived search parameters are given the page size and user time zone and
        // tied to clogExplorer, so the stream follows the id and date bounds set above.
        final ActivityItemSearchParams.Builder builder1 = ActivityItemSearchParams.Builder.fromParams(activityStreamParams)
                .maxItems(changesetsPerPage).timeZone(AppConfig.getUserTimeZone(req))
                .changelogExplorer(clogExplorer);
        if (isShowIdMode) {
            // If showid is not an exact changeset id, the first similar partial id found by the
            // cache is used. When nothing matches, the stream is capped at the current time
            // instead of at the changeset's date.
            ChangeSet maybeChangeSet = crep.getChangeSet(showId);
            if (maybeChangeSet == null) {
                final List<String> similarCsIds = crep.findSimilarPartialChangeSetIds(showId);
                if (similarCsIds.size() > 0) {
                    maybeChangeSet = crep.getChangeSet(similarCsIds.get(0));
                }
            }
            builder1.maxDate(maybeChangeSet == null ? new Date() : maybeChangeSet.getDateValue());
        }
        activityParams = builder1.build();
        // t1-t0 measures data gathering and t2-t1 the handler's rendering, logged only when debug
        // is enabled.
        final long t1 = System.currentTimeMillis();
        handler.handleActivityStream(req, getResponse(), activityParams, user, changesetsPerPage, view, isShowIdMode);
        final long t2 = System.currentTimeMillis();
        if (Logs.APP_LOG.isDebugEnabled()) Logs.APP_LOG.debug("changelogViewDir-page for /" + lpath + " in " + (t1-t0) + "ms then " + (t2-t1) + "ms for render");
    }

    private Date calculateLastCommit(RepositoryEngine engine, Path lpath)
            throws DbException
    {
        FileRevision latestFileRevision = engine.getRevisionCache().getLatestFileRevision(lpath);
        return (latestFileRevision == null) ? null : latestFileRevision.getDateValue();
    }

    /**
     * Splits at the first '-' and parses each side on its own; a side that does not parse stays
     * null, and a string without '-' yields two nulls. For example, 10-x gives [10, null].
     */
    private Long[] parseTwoLongs(String s) {
        Long a = null;
        Long b = null;
        int idx = s.indexOf('-');
        if (idx != -1) {
            try {
                a = Long.valueOf(s.substring(0, idx));
            } catch (NumberFormatException e) {
                // leave unset
            }
            try {
                b = Long.valueOf(s.substring(idx + 1));
            } catch (NumberFormatException e) {
                // leave unset
            }
        }
        return new Long[]{a, b};
    }

    /**
     * Queries the bucket graph for the path under the root branch constraint and uses the first
     * sub-branch of the first bucket set. With no data, the line-count fields on params are left
     * unset.
     */
    private void accumulateStats(ChangelogServletParams params, Path lpath, RepositoryEngine engine) throws DbException {
        BucketGraph graph = engine.getBucketGraph();
        BucketDataCollectionTotalled data =
                graph.getBuckets(new ParameterSetQuery(lpath, getBranchConstraint(Path.ROOT), null, null, null));
        TimeZone tz = graph.getTimeZone();
        BucketDataTotalled bucketData = data.getFirst();
        Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = null;
        long subBranchId = 0;
        if (bucketData != null && !bucketData.getData().isEmpty()) {
            subBranchId = bucketData.getSubBranches().firstLong();
            subBranchData = bucketData.getData(subBranchId);
        }
        if (subBranchData != null) {
            // Day buckets use the graph's own time zone, not the user's. The weekly figure is
            // cumulative lines at today minus seven buckets earlier, so 1200 today and 1150 a week
            // ago gives 50 added this week and a total of 1200.
            int today = PeriodUnit.DAY.dateToBucket(System.currentTimeMillis(), tz);
            int loc = bucketData.getCumulativeLocAtBucket(subBranchId, today);
            int locThisWeek = loc - bucketData.getCumulativeLocAtBucket(subBranchId, today - 7);
            params.setLinesAddedThisWeek(locThisWeek);
            params.setTotalLoc(loc);
        }
    }

    /**
     * Renders one changeset through changeset.jsp. Search parameters are built for a single item
     * with show-id mode off, and the view comes from the 'view' parameter or the stored
     * preference.
     */
    private void doViewChangeset(ChangelogServletParams params) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        UserLogin user = getUserManager().getCurrentUser(getRequest());
        ActivityItemSearchParams activityParams;

        ActivityStreamHandler handler = new ActivityStreamHandler(getUserManager(), getRepositoryManager(),
                "/WEB-INF/jsp/changeset.jsp",
                "/WEB-INF/jsp/activityStreamRSS.jsp",
                "/WEB-INF/jsp/activitystreamAjax.jsp",
                false, true, committerUserMappingManager);
        // todo - look at this view logic again later
        String view = req.getParameter("view") == null ? PreferenceManager.getPreference(req, "activityStreamView") : req.getParameter("view");

        activityStreamParams = ActivityStreamHandler.constructSearchParams(req, 1, AppConfig.getUserTimeZone(req), view);

        final ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.Builder.fromParams(activityStreamParams).maxItems(1).timeZone(AppConfig.getUserTimeZone(req));
        
        params.setView(view);
        activityParams = builder.build();
        handler.handleActivityStream(req, getResponse(), activityParams, user, 1, view, false);
    }

    /**
     * Returns the inherited userManager; both views fetch the current user through it and pass it
     * to ActivityStreamHandler.
     */
    protected UserManager getUserManager() {
        return userManager;
    }

    protected UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /**
     * Exposes the injected repositoryManager, which both views hand to ActivityStreamHandler.
     */
    protected RepositoryManager getRepositoryManager()
    {
        return repositoryManager;
    }
}
