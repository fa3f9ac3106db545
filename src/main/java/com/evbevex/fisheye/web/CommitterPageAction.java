/*
 * Serves the page for one committer of one repository. The committer name is the first component
 * of the local path, and a 404 is sent when the path is empty or the name is not a committer of
 * the repository. Otherwise a CommitterPageParams bean, stored as request attribute "p", is filled
 * with the mapped user and whether the page belongs to the viewer. Normal requests add an activity
 * stream plus revision, line-count and commit statistics, then forward to the RSS or HTML JSP.
 * Ajax requests forward to a summary JSP carrying a PopupSummaryData.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataElementTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.google.common.collect.Multimap;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.CommitterPageParams;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays information about a particular committer
 */
public class CommitterPageAction extends BaseAction {
    @Resource
    private CommitterUserMappingManager committerMappingManager;
    @Resource
    private RepositoryManager repositoryManager;

    /**
     * Always returns null, because the response is finished here by either a 404 or a JSP forward.
     */
    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        CommitterPageParams params = new CommitterPageParams(baseParams);
        // Matches only the exact, case-sensitive value "true", unlike the ajax flag, which ignores
        // case.
        params.setRSS("true".equals(getRequest().getParameter("RSS")));
        // Set before the early returns, so the bean is on the request even when a 404 is sent.
        getRequest().setAttribute("p", params);

        Path path = getPathInfo().getLocalPath();
        if (path.isRoot()) {
            ServletUtils.send404(getRequest(), getResponse(), "no user name specified");
            return null;
        }

        // Only the first path component is used, so any further components are ignored.
        String committer = path.getComponent(0);
        params.setCommitter(committer);
        RepositoryHandle repository = repositoryManager.getRepository(baseParams.getRepname());
        if (!RepositoryUtil.getCommittersInRep(repository).contains(committer)) {
            ServletUtils.send404(getRequest(), getResponse(),
                    "Committer " + committer + " does not exist in repository " + baseParams.getRepname());
            return null;
        }
        User feuser = committerMappingManager.getUserForCommitter(baseParams.getRepname(), committer);

        // True only when a user was found and no explicit mapping exists for this repository and
        // committer.
        params.setImplicitlyMapped(feuser != null && !committerMappingManager.explicitMappingExists(baseParams.getRepname(),
                committer));
        params.setUser(feuser);
        // have we looked at our own committer page?
        UserLogin currentUser = userManager.getCurrentUser(getRequest());
        // False when nobody is logged in or the committer maps to no user; otherwise compares the
        // user names.
        params.setIsThisPageTheCurrentUser(
                currentUser != null && feuser != null && feuser.getUsername().equals(currentUser.getName()));

        HttpServletRequest request = getRequest();
        HttpServletResponse response = getResponse();
        if (!isAjax(getRequest())) {

            // Kept on params so the RSS branch can also expose it under its own request attribute.
            ActivityStreamHandler activityHandler = new ActivityStreamHandler(userManager, repositoryManager, null, null, null, false, false, getCommitterUserMappingManager());
            params.setActivityStreamHandler(activityHandler);

            String view = "fe";
            UserProfile profile = currentUser != null ?
                    userProfileManager.getProfile(currentUser.getUserName()) :
                    userProfileManager.getDefaultProfile();
            // The page size comes from the viewer's profile, or from the default profile for
            // anonymous requests.
            int numItems = profile.getChangesetsPerPage();

            // Starts from the request's general search settings, then narrows them to this
            // committer in this repository.
            ActivityItemSearchParams activityParams = ActivityItemSearchParams.Builder.fromParams(
                ActivityStreamHandler.constructGeneralSearchParams(getRequest(), numItems, AppConfig.getUserTimeZone(request), view))
            .anyCommitter(repository.getName(), committer).build();

            activityHandler.handleActivityStream(getRequest(), getResponse(), activityParams, currentUser, numItems, view, false);

            // Statistics are computed for both the RSS and the HTML forms.
            accumulateStats(params, committer);
            if (params.isRSS()) {
                getRequest().setAttribute("activityStreamHandler", params.getActivityStreamHandler());
          	    getRequest().getRequestDispatcher("/WEB-INF/jsp/activityStreamRSS.jsp").forward(request, response);
            } else {
                getRequest().getRequestDispatcher("/WEB-INF/jsp/committer/committer.jsp").forward(request, response);
            }
        } else {
            // Popup data is attached only for a mapped user; otherwise the summary JSP gets the
            // bean without it.
            if (feuser != null) {
                Multimap<String, String> otherImplicitCommitters = committerMappingManager.getImplicitCommittersForUser(feuser);
                Multimap<String, String> otherExplicitCommitters = committerMappingManager.getExplicitCommittersForUser(feuser);
                params.setPopupSummaryData(new PopupSummaryData(feuser, otherImplicitCommitters, otherExplicitCommitters));
            }
            getRequest().getRequestDispatcher("/WEB-INF/jsp/committer/committerSummaryAjax.jsp").forward(request, response);
        }

        return null;
    }

    /**
     * Returns false, since the local path carries a committer name rather than a repository path.
     */
    public boolean requiresValidPath(FishEyePathInfo pi) {
        return false;
    }

    private boolean isAjax(HttpServletRequest request) {
        return "true".equalsIgnoreCase(request.getParameter("ajax"));
    }

    /**
     * Reads day buckets for the whole repository, filtered by the branch constraint, all
     * extensions and the committer as author. Sums file revisions, overall and for the past week,
     * and takes line counts from cumulative totals. All counts stay zero when no bucket data comes
     * back.
     */
    private void accumulateStats(CommitterPageParams params, String committer) throws DbException {
        String br = getBranchConstraint(new Path());
        String extn = "__ALL_EXTENSIONS__";

        int revisionsThisWeek = 0;
        int totalRevisions = 0;
        int loc = 0;
        int locThisWeek = 0;

        RepositoryEngine engine = getPathInfo().getEngine();
        BucketGraph graph = engine.getBucketGraph();

        // handle searches for committer called "no_author"
        String searchForAuthor = "no_author".equals(committer) ? "__NO_AUTHOR__" : committer;

        // The bucket graph stores commits without an author under "__NO_AUTHOR__", so the page
        // name "no_author" is translated before querying.
        BucketDataCollectionTotalled data =
            graph.getBuckets(new ParameterSetQuery(new Path(), br, Collections.singletonList(extn), Collections.singletonList(searchForAuthor), null));

        // The graph's own time zone sets where day buckets begin, and it is passed on for the
        // changeset week window.
        TimeZone tz = graph.getTimeZone();

        BucketDataTotalled bucketData = data.getFirst();
        Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = null;
        long subBranchId = 0;
        if (bucketData != null && !bucketData.getData().isEmpty()) {
            // Only the first sub-branch key is read; data for any other sub-branch is ignored.
            subBranchId = bucketData.getSubBranches().firstLong(); // first key
            subBranchData = bucketData.getData(subBranchId);
        }

        if (subBranchData != null) {
            // The bucket number for the current day, so past buckets can be compared by
            // subtraction.
            int today = PeriodUnit.DAY.dateToBucket(System.currentTimeMillis(), tz);
            for (Int2ObjectMap.Entry<BucketDataElementTotalled> e : subBranchData.int2ObjectEntrySet()) {
                BucketDataElementTotalled bde = e.getValue();
                int bucket = e.getIntKey();
                // A week is today plus the six days before it: with today = 100, buckets 94 to 100
                // count.
                if (bucket > today - 7) {
                    revisionsThisWeek += bde.getRevcount();
                }
                totalRevisions += bde.getRevcount();
            }

            // Cumulative totals give the week's change by subtraction: 500 lines at bucket 100 and
            // 420 at bucket 93 give 80.
            loc = bucketData.getCumulativeLocAtBucket(subBranchId, today);
            locThisWeek = loc - bucketData.getCumulativeLocAtBucket(subBranchId, today - 7);
        }

        // Commit dates come from the revision cache, not from the bucket graph.
        calculateCommitDates(params, engine, committer);

        params.setLoc(loc);
        params.setTotalFileRevisions(totalRevisions);
        params.setFileRevisionsThisWeek(revisionsThisWeek);
        params.setLocThisWeek(locThisWeek);

        accumulateChangesetStats(params, committer, tz);
    }

    /**
     * Each date is set to null when the cache finds no changeset for the committer.
     */
    private void calculateCommitDates(CommitterPageParams pageParams, RepositoryEngine engine, String committer) throws DbException {
        ChangeSet changeset = engine.getRevisionCache().findEarliestChangesetForCommitter(committer);
        pageParams.setDateFirstCommitted(changeset == null ? null : changeset.getDateValue());
        changeset = engine.getRevisionCache().findLatestChangesetForCommitter(committer);
        pageParams.setDateLastCommitted(changeset == null ? null : changeset.getDateValue());
    }

    /**
     * Counts changesets, overall and from the same moment one calendar week ago in the graph's
     * time zone.
     */
    private void accumulateChangesetStats(CommitterPageParams params, String committer, TimeZone tz) throws DbException {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        final ActivityItemSearchParams lastWeekItems = ActivityItemSearchParams.Builder.fromParams(constructParams(params.getRepname(), committer, tz, params.getPath())).
                minDate(calendar.getTime()).build();

        // The total is counted by path and committer, while the weekly count uses the constructed
        // search params.
        params.setTotalCommits(getRepositoryCache().countChangeSets(params.getPath(), committer));
        params.setTotalCommitsThisWeek(getRepositoryCache().countChangeSets(lastWeekItems));
    }

    /**
     * Builds search params limited to one repository, the given path and a compulsory committer,
     * in the given time zone, with maxItems set to 1.
     */
    private ActivityItemSearchParams constructParams(String rep, String committer, TimeZone tz, Path path) {
        ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder();
        builder.maxItems(1).includeFisheye().timeZone(tz);
        builder.repository(rep).setCompulsoryCommitter(committer).path(rep, path);
        return builder.build();
    }

    /**
     * data used to render the popup summary for a particular user
     */
    public static class PopupSummaryData {
        // committers for other repositories when the current committer is mapped to a user
        private final User user;
        private final Multimap<String, String> otherImplicitCommitters;
        private final Multimap<String, String> otherExplicitCommitters;

        /**
         * Keeps the given multimap references; the getters read straight from them.
         */
        public PopupSummaryData(User user,
                                Multimap<String, String> otherImplicitCommitters,
                                Multimap<String, String> otherExplicitCommitters) {
            this.user = user;
            this.otherExplicitCommitters = otherExplicitCommitters;
            this.otherImplicitCommitters = otherImplicitCommitters;
        }

        public User getUser() {
            return user;
        }

        /**
         * The asMap view groups all values stored under each key into a single collection.
         */
        public Map<String, Collection<String>> getOtherImplicitCommitters() {
            return otherImplicitCommitters.asMap();
        }

        public Map<String, Collection<String>> getOtherExplicitCommitters() {
            return otherExplicitCommitters.asMap();
        }
    }


}
