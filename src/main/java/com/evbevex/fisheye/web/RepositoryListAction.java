/*
 * Lists the repositories the request may see as a sorted, paged table, timed by one monitor. A
 * first pass builds a row for every repository but computes only the statistic the table is sorted
 * by (commits or LOC), so the sort is right. Then it sorts, cuts out the current page, and a
 * second pass fills the other statistics for the visible rows only. When the time budget runs out,
 * the remaining rows keep zero values and the search is marked truncated.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class RepositoryListAction extends SortableListAction implements ServletRequestAware {
    private HttpServletRequest request;
    private List<RepositoryTableData> repositories = new ArrayList<RepositoryTableData>();
    private ReviewManager reviewManager;
    private PagingCalculator pagingData;
    /**
     * Becomes true if any listed repository is running with LOC enabled, whether or not its
     * statistics were computed.
     */
    private boolean locEnabled = false;

    @Autowired
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }


    @RequireSecurityToken(false)
    public String doList() throws Exception {
        // Crucible-only installations have no repositories to list.
        if (AppConfig.isCrucibleOnly()) {
            return "404";
        }
        // Started here so the two statistic passes share one time budget.
        monitor = new ActivitySearchMonitor(timeout);
        List<RepositoryTableData> allRepositories = getAllRepositories();
        sort(allRepositories);
        // Paging is computed from the full, sorted list, so page boundaries follow the chosen sort
        // order.
        pagingData = PagingCalculator.getPagingCalculator(request, allRepositories.size());
        // subList returns a view backed by allRepositories, so completeRepositoryData updates
        // those same row objects.
        repositories = allRepositories.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());
        completeRepositoryData(repositories);
        return "success";
    }

    private List<RepositoryTableData> getAllRepositories() throws Exception {
        final List<RepositoryTableData> repositories = new ArrayList<RepositoryTableData>();
        List<RepositoryHandle> handles = RepositoryUtil.repositories(request);
        Object2LongMap<String> repsToReviews;
        // Review counts per repository name come from Crucible; without it the map is empty and
        // every row shows zero reviews.
        if (AppConfig.isCrucible()) {
            repsToReviews = reviewManager.getReviewCountByRep();
        } else {
            repsToReviews = new Object2LongOpenHashMap();
        }
        for (RepositoryHandle handle : handles) {
            long loc = 0;
            long numCommits = 0;
            String repname = handle.getName();
            // A repository with no reviews is absent from the map and gets zero.
            long numReviews = repsToReviews.containsKey(repname) ? repsToReviews.get(repname) : 0;
            boolean timedOut = monitor.isTimeExceeded();
            if (timedOut) {
                // The row is still added, marked timed out and with zero commits and LOC.
                monitor.setSearchTruncated(true);
            } else {
                // Only the statistic the table is sorted by is computed here; the others wait for
                // the visible page.
                if (handle.isRunning() && (isSortByCommits() || isSortByLoc())) {
                    final ChangesetStatsCalculator calc = new ChangesetStatsCalculator(ChangesetQueryBuilder.newBuilder(repname).changesetsOnly().build());
                    RepositoryEngine engine = handle.acquireEngine();
                    if (isSortByCommits()) {
                        numCommits = calc.count(engine.getCrossRepLuceneConnection());
                    }
                    if (isSortByLoc()) {
                        loc = calculateLoc(engine);
                    }
                }
            }
            if(handle.isRunning() && handle.getCfg().isLocEnabled()) {
                locEnabled = true;
            }
            repositories.add(new RepositoryTableData(loc, numReviews, repname, numCommits, handle, timedOut, handle.getCfg().isLocEnabled()));
        }
        return repositories;
    }

    private boolean isSortByLoc() {
        return getSortComparator() == TableDisplayData.ColumnComparators.LOC;
    }

    private boolean isSortByCommits() {
        return getSortComparator() == TableDisplayData.ColumnComparators.COMMITS;
    }

    /**
     * Fills in, for each running repository on the page, the commit count and LOC that
     * getAllRepositories skipped, unless the shared monitor has run out of time.
     */
    private void completeRepositoryData(List<RepositoryTableData> repositories) throws Exception {
        for (RepositoryTableData rep : repositories) {
            boolean timedOut = monitor.isTimeExceeded();
            if (timedOut) {
                monitor.setSearchTruncated(true);
            } else {
                if (rep.getRepositoryHandle().isRunning()) {
                    final ChangesetStatsCalculator calc = new ChangesetStatsCalculator(ChangesetQueryBuilder.newBuilder(rep.getDisplayName()).changesetsOnly().build());
                    final RepositoryEngine engine = rep.getRepositoryHandle().acquireEngine();
                    // The sorted column was already filled in the first pass, so it is not counted
                    // again.
                    if (!isSortByCommits()) {
                        rep.setNumCommits(calc.count(engine.getCrossRepLuceneConnection()));
                    }
                    if (!isSortByLoc()) {
                        rep.setLoc(calculateLoc(engine));
                    }
                }
            }
        }
    }

    /**
     * Returns zero when the engine has LOC disabled; otherwise it sums getTotalLoc over every
     * entry of an unrestricted bucket query.
     */
    private long calculateLoc(RepositoryEngine engine) throws DbException {
        if(!engine.getCfg().isLocEnabled()) {
            return 0;
        }
        long loc = 0;
        final BucketDataCollectionTotalled buckets = engine.getBucketGraph().getBuckets(new ParameterSetQuery());
        for (Map.Entry<String, BucketDataTotalled> e : buckets.entrySet()) {
            loc += e.getValue().getTotalLoc();
        }
        return loc;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public List<RepositoryTableData> getRepositories() {
        return repositories;
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    public boolean isLocEnabled() {
        return locEnabled;
    }


    /**
     * One table row: the shared columns go to TableDisplayData, and the row also keeps the handle,
     * the running flag, the timeout flag and the LOC setting.
     */
    public static class RepositoryTableData extends TableDisplayData {
        private final boolean running;
        private final RepositoryHandle repositoryHandle;
        private final boolean timedOut;
        private final boolean locEnabled;

        private RepositoryTableData(long loc, long numReviews, String name, long numCommits, RepositoryHandle repositoryHandle, boolean timedOut, boolean locEnabled) {
            super(name, loc, numCommits, numReviews, repositoryHandle.getStateDescription());
            // The running state is captured once at construction; it does not follow later changes
            // in the repository.
            this.running = repositoryHandle.isRunning();
            this.repositoryHandle = repositoryHandle;
            this.timedOut = timedOut;
            this.locEnabled = locEnabled;
        }

        public boolean isRunning() {
            return running;
        }

        public RepositoryHandle getRepositoryHandle() {
            return repositoryHandle;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        public boolean isLocEnabled() {
            return locEnabled;
        }
    }
}
