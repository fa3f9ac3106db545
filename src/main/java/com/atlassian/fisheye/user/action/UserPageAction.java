/*
 * Builds the page for one user. The user is named by the URL-decoded name parameter, and the page
 * may include Crucible review counts from five review filters. For full (non-ajax) requests it
 * first sums commit statistics across every repository mapped to the user's committer names, then
 * delegates to the base action. collectAllStats skips repositories that are missing, stopped or
 * not accessible to the viewer. Its helpers add into instance fields, so the totals add up across
 * repositories. The returned string picks the ajax, RSS, activity-ajax or base view, and only the
 * base view records the visit in the viewer's history.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.bucket.BreakdownOption;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataElement;
import com.atlassian.fisheye.bucket.BucketDataElementTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterDef;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ServletUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

/**
 * Action that generates a user page
 */
public class UserPageAction //
        extends BaseUserPageAction {
    @Resource
    private RootConfig rootConfig;
    @Resource
    private ReviewManager reviewManager;
    @Resource
    private RecentlyVisitedManager recentlyVisitedManager;
    private String name;
    private Date userFirstCommit;
    private Date userLastCommit;
    /**
     * Running totals: each repository processed by collectAllStats adds to these, starting from
     * zero for each action instance.
     */
    private long loc = 0;
    private long totalFileRevisions = 0;
    private long fileRevisionsThisWeek = 0;
    private long locThisWeek = 0;
    private long totalCommits;
    private long totalCommitsThisWeek;
    private boolean ajax;
    private int toReview;
    private int outForReview;
    private int toSummarize;
    private int open;
    private int closed;
    private int total;

    @Override
    public String execute() throws Exception {
        // The target user from setName is stored before any lookup in this method.
        username = resolveTargetUser();
        User user = getFeUser();
        if (user == null) {
            // no such user
            ServletUtils.send404(getRequest(), getResponse(), "user " + getUserName() + " not found");
            // "none" is returned because the 404 response has already been sent, so no view may
            // render.
            return "none";
        }

        if (AppConfig.isCrucible() && user.isCrucibleEnabled()) {
            ReviewFilters filter = new ReviewFilters(user);
            toReview = getCountForFilter(filter.getFilterDefByKey(ReviewFilters.FilterKey.TO_REVIEW));

            outForReview = getCountForFilter(filter.getFilterDefByKey(ReviewFilters.FilterKey.OUT_FOR_REVIEW));

            toSummarize = getCountForFilter(filter.getFilterDefByKey(ReviewFilters.FilterKey.TO_SUMMARIZE));

            open = getCountForFilter(filter.getFilterDefByKey(ReviewFilters.FilterKey.MY_OPEN));
            closed = getCountForFilter(filter.getFilterDefByKey(ReviewFilters.FilterKey.MY_CLOSED));
            // The total covers reviews to review, to summarize and out for review; open and closed
            // counts are not part of it.
            total = getToReview() + getToSummarize() + getOutForReview();
        }

        // The ajax result needs only the review counts, so it skips the repository statistics and
        // the base execute entirely.
        if (isAjax()) {
            return "ajax";
        } else {
            collectAllStats();
            String result = super.execute();
            // The RSS and activityAjax variants apply only when the base result is SUCCESS, and
            // RSS takes precedence if both parameters are "true".
            if (SUCCESS.equals(result) && "true".equals(getRequest().getParameter("RSS"))) {
                // we need activityHandler for RSS link
                getActivityHandler();
                return SUCCESS + "-rss";
            } else if (SUCCESS.equals(result) && "true".equals(getRequest().getParameter("activityAjax"))) {
                // we need activityHandler for AJAX updates of the activity list
                getActivityHandler();
                return "activity-ajax";
            } else {
                // History is recorded only for the normal page render, not for RSS or ajax
                // activity requests.
                updateRecentlyViewedUsers();
                return result;
            }
        }
    }

    private void updateRecentlyViewedUsers() {
        Principal currentPrincipal = getCurrentPrincipal();
        // Anonymous viewers have no history to update.
        if (!Principal.Anonymous.isAnon(currentPrincipal)) {
            User loggedInUser = userManager.getUserFor(currentPrincipal);
            recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.USER, loggedInUser, getUserName());
        }
    }

    protected int getCountForFilter(ReviewFilterDef filterDef) {
        return reviewManager.getMatchingReviewCount(filterDef);
    }

    public int getToReview() {
        return toReview;
    }

    public int getOutForReview() {
        return outForReview;

    }

    public int getToSummarize() {
        return toSummarize;
    }

    public int getOpen() {
        return open;
    }

    public int getClosed() {
        return closed;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Template method; provides the user name for main page (title, activity query) data lookups.
     *
     * @return string representing target user for all the data retrievals
     */
    @Override
    protected String resolveTargetUser() {
        return name;
    }

    /**
     * Template method; extends the base class behaviour with the user query.
     */
    @Override
    protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
        // Copies the base search parameters and narrows them to the target user, so the activity
        // stream shows only that user's items.
        return ActivityItemSearchParams.Builder.fromParams(super.getActivityItemSearchParam(view)).
                user(resolveTargetUser()).build();
    }

    /**
     * Reads only the first bucket data set and its first sub-branch; when there is none, zeros are
     * added. Per-day buckets whose index is greater than today minus 7 count as this week: with
     * today's bucket at 100, buckets 94 to 100 count. The local totals are then added to the
     * fields, which the local loc and locThisWeek shadow.
     */
    private void accumulateStats(BucketDataCollectionTotalled data, TimeZone tz) {
        int revisionsThisWeek = 0;
        int totalRevisions = 0;
        int loc = 0;
        int locThisWeek = 0;
        BucketDataTotalled bucketData = data.getFirst();
        Int2ObjectSortedMap<BucketDataElementTotalled> subBranchData = null;
        long subBranchId = 0L;
        if (bucketData != null && !bucketData.getData().isEmpty()) {
            subBranchId = bucketData.getSubBranches().firstLong();
            subBranchData = bucketData.getData(subBranchId);
        }
        if (subBranchData != null) {
            int today = PeriodUnit.DAY.dateToBucket(System.currentTimeMillis(), tz);
            for (Int2ObjectMap.Entry<BucketDataElementTotalled> e : subBranchData.int2ObjectEntrySet()) {
                BucketDataElement bde = e.getValue();
                int bucket = e.getIntKey();
                if (bucket > today - 7) {
                    revisionsThisWeek += bde.getRevcount();
                }
                totalRevisions += bde.getRevcount();
            }
            // LOC this week is the cumulative LOC at today minus the cumulative LOC seven buckets
            // earlier; for example, 1200 now and 1000 then gives 200.
            loc = bucketData.getCumulativeLocAtBucket(subBranchId, today);
            locThisWeek = loc - bucketData.getCumulativeLocAtBucket(subBranchId, today - 7);
        }
        this.loc += loc;
        this.locThisWeek += locThisWeek;
        this.fileRevisionsThisWeek += revisionsThisWeek;
        this.totalFileRevisions += totalRevisions;
    }

    /**
     * For each repository, the user's committer names drive three kinds of statistics: bucket LOC
     * and revisions, changeset counts, and first and last commit dates.
     */
    private void collectAllStats() throws DbException {
        // check permissions
        Principal currentUser = getCurrentPrincipal();

        List<ChangeSet> latestCommits = new ArrayList<ChangeSet>();
        List<ChangeSet> earliestCommits = new ArrayList<ChangeSet>();

        Map<String, Collection<String>> rep2CommittersMap = committerUserMappingManager.getAllCommittersForUser(getFeUser()).asMap();
        for (Map.Entry<String, Collection<String>> e : rep2CommittersMap.entrySet()) {
            String rep = e.getKey();
            List<String> committers = new ArrayList<String>(e.getValue());

            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle == null || !repHandle.isRunning() || !userManager.hasPermissionToAccess(currentUser, repHandle)) {
                // repository missing, not running or not accessible
                continue;
            }
            try {
                RepositoryEngine engine = repHandle.acquireEngine();
                BucketGraph bucketGraph = engine.getBucketGraph();
                ParameterSetQuery queryParams = new ParameterSetQuery();
                queryParams.setAuthors(committers);
                queryParams.setBreakdown(BreakdownOption.AUTHOR);
                BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);
                // An empty bucket result skips only the LOC and revision totals; changeset counts
                // and commit dates are still gathered for this repository.
                if (repData.collectionCount() > 0) {
                    accumulateStats(repData, bucketGraph.getTimeZone());
                }
                accumulateChangesetStats(rep, engine, committers,  bucketGraph.getTimeZone());

                accumulateCommitDateStats(latestCommits, earliestCommits, committers, engine);
            } catch (RepositoryHandle.StateException e1) {
                Logs.APP_LOG.warn("invalid repository handle state in UserPageAction for user " + getUserName(), e1);
            }
        }
        // Each list holds one changeset per committer per repository. After sorting, element 0 of
        // each list gives the date shown; with no commits found, both dates stay null.
        if (!latestCommits.isEmpty()) {
            Collections.sort(latestCommits, ChangeSet.COMPARE_TOWARDS_PAST);
            Collections.sort(earliestCommits, ChangeSet.COMPARE_TOWARDS_FUTURE);
            userFirstCommit = earliestCommits.get(0).getDateValue();
            userLastCommit = latestCommits.get(0).getDateValue();
        }
    }

    private void accumulateCommitDateStats(List<ChangeSet> latestCommits, List<ChangeSet> earliestCommits,
                                           List<String> committers, RepositoryEngine engine) throws DbException {
        RevisionCache cache = engine.getRevisionCache();
        // Both lookups start at the root path, so they search the whole repository for each
        // committer.
        Map<String, ChangeSet> latestChangesByAuthor = cache.findLatestChangesByAuthor(new Path(), committers);
        Map<String, ChangeSet> earlestChangeByAuthor = cache.findEarliestChangesByAuthor(new Path(), committers);
        for (String committer : committers) {
            addIfFound(earliestCommits, earlestChangeByAuthor, committer);
            addIfFound(latestCommits, latestChangesByAuthor, committer);
        }
    }

    /**
     * Committers with no entry in the map are skipped, so the lists only ever hold found
     * changesets.
     */
    private void addIfFound(List<ChangeSet> commits, Map<String, ChangeSet> committerToCommits, String committer) {
        if (committerToCommits.containsKey(committer)) {
            commits.add(committerToCommits.get(committer));
        }
    }

    private void accumulateChangesetStats(String repName, RepositoryEngine engine, List<String> committers,
                                          TimeZone tz) throws DbException {
        // The first count covers all changesets by these committers in the repository.
        ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(engine.getName(), null, committers, new Path());
        LuceneConnection<CrossRepLuceneIndexes> luceneConnection = engine.getCrossRepLuceneConnection();
        totalCommits += calculator.count(luceneConnection);
        // count the committers' changesets of the past week
        Calendar calendar = Calendar.getInstance(tz);
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder();
        builder.includeFisheye();
        builder.anyCommitters(new HashSet<String>(committers),repName);
        builder.timeZone(tz);
        builder.minDate(calendar.getTime());
        builder.maxItems(1);

        calculator = new ChangesetStatsCalculator(builder.build());
        totalCommitsThisWeek += calculator.count(luceneConnection);
    }

    /**
     * URL-decodes the name, so a "+" becomes a space. If UTF-8 were unsupported, the raw value is
     * kept.
     */
    public void setName(String name) {
        try {
            this.name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logs.APP_LOG.error("UTF-8 encode is not supported", e);
            this.name = name;
        }
    }

    public Date getUserFirstCommit() {
        return userFirstCommit;
    }

    public Date getUserLastCommit() {
        return userLastCommit;
    }

    public long getLoc() {
        return loc;
    }

    public long getTotalFileRevisions() {
        return totalFileRevisions;
    }

    public long getFileRevisionsThisWeek() {
        return fileRevisionsThisWeek;
    }

    public long getLocThisWeek() {
        return locThisWeek;
    }

    public void setTotalCommits(long totalCommits) {
        this.totalCommits = totalCommits;
    }

    public void setTotalCommitsThisWeek(long totalCommitsThisWeek) {
        this.totalCommitsThisWeek = totalCommitsThisWeek;
    }

    public long getTotalCommits() {
        return totalCommits;
    }

    public long getTotalCommitsThisWeek() {
        return totalCommitsThisWeek;
    }

    /**
     * Any non-empty value, even "false", switches the action into ajax mode.
     */
    public void setAjax(String ajax) {
        this.ajax = !StringUtil.nullOrEmpty(ajax);
    }


    public boolean isAjax() {
        return ajax;
    }

    /**
     * Each call returns a new monitor built without a timeout rather than a stored instance.
     */
    @Override
    public ActivitySearchMonitor getActivitySearchMonitor() {
        return new ActivitySearchMonitor();
    }
}
